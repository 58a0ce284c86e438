package com.ixrelin.retune.ui.widgets.homescreen;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Home-screen widget provider. Each update is drawn by the updater that HomeScreenUpdaterFactory
 * maps to the widget's class; the updater also wires the buttons to LibraryCommunicatorService.
 */
public class BaseHomeScreenWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Only the light and dark widget classes have an updater.
        BaseHomescreenWidgetUpdater updater = HomeScreenUpdaterFactory.getUpdater(context, this);

        if (updater != null) {
            updater.updateWidgetsWithIds(appWidgetIds);
        }
    }
}
