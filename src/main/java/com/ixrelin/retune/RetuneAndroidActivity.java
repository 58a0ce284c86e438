package com.ixrelin.retune;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.notifications.NotificationType;

/**
 * Class that serves as the launcher activity for the Retune application.
 */
public class RetuneAndroidActivity extends Activity {

    // The key to an intent extra specifying that any not connected screen should
    // finish its self
    public static final String FINISH_ACTIVITIES = "finish_activities";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // See if we can load the AsyncTasks class
        try {
            // Class.forName initialises the class, so its static setup runs here on the main
            // thread. A failure is only printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Get the theme and set it
        int themeResource = RetuneApplication.getThemeResource(
                PreferenceManager.getDefaultSharedPreferences(
                        RetuneAndroidActivity.this).getString("useTheme", "Light"));
        // The theme must be set before super.onCreate and setContentView to take effect.
        setTheme(themeResource);

        // The paired libraries data source
        PairedLibraryDataSource source = new PairedLibraryDataSource(this);
        // Opening and closing at once makes the paired-library data source run its open step at
        // every launch.
        source.open();
        source.close();

        // Get the default library if any
        String defaultLibraryName = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("defaultLibrary", null);

        // Get the intent used to call this activity to get any extras
        Intent launchingIntent = getIntent();
        if(launchingIntent != null) {

            // Check if the extras bundle in the intent has any extras, if it does
            // and if it has the FINISH_ACTIVITIES extra, emit a finish
            // not connected activities notification
            if(launchingIntent.getExtras() != null &&
                    launchingIntent.getExtras().containsKey(FINISH_ACTIVITIES)) {
                // Emitted before the next activity starts, so screens that are still not connected
                // close first.
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.FINISH_NOT_CONNECTED_ACTIVITIES);
            }
        }

        // Based on the default library name, launch the appropriate activity
        if(defaultLibraryName == null) {

            // Launch the pairing activity
            Intent pairLibraryActivity =
                    new Intent(RetuneAndroidActivity.this, PairLibraryActivity.class);
            // With no default library stored, the user is sent to pairing instead of connecting.
            startActivity(pairLibraryActivity);
        }
        else {

            // Launch the connection activity
            Intent connectActivity =
                    new Intent(RetuneAndroidActivity.this, ConnectingActivity.class);
            // The connecting activity receives the library name under the "name" extra.
            connectActivity.putExtra("name", defaultLibraryName);
            startActivity(connectActivity);
        }

        // Finish this activity
        finish();

        // Call the super method
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.main);
    }
}
