package com.ixrelin.library.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density. A tablet has a smallest width of at least 600dp; a 10" tablet at least
 * 720dp, a 7" tablet less.
 */
public class DisplayInformation {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getWidthInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean is7InTablet(Context context) {
        return isTablet(context) && !is10InTablet(context);
    }

    public static boolean is10InTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }
}
