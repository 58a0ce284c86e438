package com.ixrelin.retune;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.exception.ReportGenerator;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Class representing the Retune Application.
 */
@ReportsCrashes(formKey = "")
public class RetuneApplication extends Application {

    // The last retune update version of 3.4
    private static final int RETUNE_3_4 = 107;

    // The context for the application
    private static Context context;

    /**
     * Null until onCreate stores it, so callers must not run before the application is created.
     */
    public static Context getAppContext() {
        return RetuneApplication.context;
    }

    /**
     * Resolves res as a theme attribute against the theme chosen in preferences, not against any
     * activity's current theme.
     */
    public static Drawable getThemedDrawable(int res) {

        // Prepare for obtaining the drawable form the current theme
        Drawable theDrawable = null;
        int[] drawableArray = new int[] { res };

        // Get the theme
        int themeResource = RetuneApplication.getThemeResource(
                PreferenceManager.getDefaultSharedPreferences(RetuneApplication.context).
                        getString("useTheme", "Light"));

        // Get the theme and the attribute
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(themeResource, drawableArray);
        // Yields 0 when that theme does not define the attribute.
        int attributeResourceId = typedArray.getResourceId(0, 0);
        theDrawable = context.getResources().getDrawable(attributeResourceId);
        // Once recycled, the TypedArray must not be read again.
        typedArray.recycle();

        return theDrawable;
    }

    /**
     * Crashlytics starts only in builds without the debuggable flag. The context must be stored
     * before the preferences below are read through it.
     */
    @Override
    public void onCreate() {

        // Determine if the application is being debugged
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {

            // Start Crashlytics
            Crashlytics.start(this);
        }

        // Store the application context
        RetuneApplication.context = getApplicationContext();

        // Crash reports handled by ACRA are written to files by the report generator
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new ReportGenerator(getFilesDir() + "/crashReports"));

        // Get the theme
        int themeResource = getThemeResource(PreferenceManager.getDefaultSharedPreferences(context).
                getString("useTheme", "Light"));
        setTheme(themeResource);

        // Call the superclass method
        super.onCreate();

        // Check for application upgrades
        handlePossibleUpdade();
    }

    @Override
    public void onLowMemory() {

        // Call the super class method
        super.onLowMemory();

        // Get a new thread and a new Runnable to run in that thread
        Thread clearThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Clear all entries from the artwork cache
                LibraryInformation.getInstance().getArtworkPool().clearArtworkCache();
            }
        });

        // Run the runnable on the current thread
        clearThread.run();
    }

    /**
     * Gets a theme resource for a given theme name
     * @param name The theme name
     * @return  The theme resource id
     */
    public static int getThemeResource(String name) {
        // Any name other than "Light", including unknown values, maps to the dark theme. A null
        // name throws.
        return name.equals("Light") ? R.style.Retune_Theme_Light : R.style.Retune_Theme_Dark;
    }

    /**
     * Checks for a possible Retune upgrade
     */
    private void handlePossibleUpdade() {

        // A missing "lastVersion" reads as -1, so a first run also counts as an upgrade. If the
        // package lookup fails, nothing is stored.
        try {

            // Get the shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Get the last version that was run on
            int storedVersion = prefs.getInt("lastVersion", -1);

            // Get the current version
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            // Check if the current version is greater
            if(storedVersion < currentVersion) {

                // Get a shared preferences editor
                SharedPreferences.Editor editor = prefs.edit();

                // Put the current version in the stored versions
                editor.putInt("lastVersion", currentVersion);

                // We have to check if the stored version is Retune 3.4 or before
                handleUpgrade(storedVersion, currentVersion, prefs, editor);

                // Apply the stored changes to preferences
                editor.apply();
            }
        }
        // If the package name isn't found
        catch (PackageManager.NameNotFoundException e) {}
    }

    /**
     * Method that handles possible upgrade needs.
     */
    private void handleUpgrade(int oldVersion, int currentVersion,
                               SharedPreferences prefs, SharedPreferences.Editor editor) {

        // If the old version is before RETUNE_3_4
        if(oldVersion < RETUNE_3_4) {

            // Shift stored default views above index 7 up by one
            int currentDefaultView = Integer.parseInt(prefs.getString("defaultView", "0"));
            // Only values above 7 move; for example a stored "8" becomes "9", while "0" to "7"
            // stay unchanged.
            if(currentDefaultView > 7) {
                editor.putString("defaultView", Integer.toString(currentDefaultView+1));
            }
        }
    }
}
