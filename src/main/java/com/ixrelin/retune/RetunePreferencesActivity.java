package com.ixrelin.retune;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.helpers.PowerInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.NavigationDrawerPreferenceActivity;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.fragments.RetunePreferencesFragment;
import com.ixrelin.retune.ui.fragments.SideBarViewFragment;

/**
 *  Preferences activity of the Retune client
 */
public class RetunePreferencesActivity extends NavigationDrawerPreferenceActivity
        implements INotificationListener<NotificationType> {

    // The notification types this class is minimally interested in
    private static final NotificationType[] s_interestedTypes =
            new NotificationType[] {
                    NotificationType.KEEP_SCREEN_ON_CHANGED
            };

    // Flag for checking if this activity has been bound to the service
    private boolean bound = false;

    /**
     * Null until onServiceConnected. Use it only while bound is true.
     */
    protected LibraryCommunicatorService service;

    // Flag for checking if this activity is in the background
    private boolean isInBackground = false;

    // Reference to the sidebar view
    private SideBarViewFragment sideBarView = null;

    /**
     * EXTRA_PLUGGED is non-zero for any power source. The flag is set only when the "screenLock"
     * preference and external power are both present.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isConnectedToPower;

            // Get the state of the device
            int state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // Determine if there is external power
            if(state > 0)
                isConnectedToPower = true;
            else
                isConnectedToPower = false;

            // Get the shared preferences for the application
            boolean keepScreenLock =
                    PreferenceManager.getDefaultSharedPreferences(RetunePreferencesActivity.this)
                            .getBoolean("screenLock", false);

            // If we have to lock the screen and there is external power, set the
            // keep screen on flag
            if(keepScreenLock && isConnectedToPower) {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * The connection  to the Library Communicator Service
     */
    private ServiceConnection connection = new ServiceConnection() {

        // Only clears the flag. The service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            // The service has disconnected, so we are no longer bound
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binding) {

            // Get the binding in the correct class instance
            LibraryCommunicatorService.LibraryCommunicatorServiceBinder binder =
                    (LibraryCommunicatorService.LibraryCommunicatorServiceBinder)binding;
            // If the binding completes after onResume, onResume skipped its increment because
            // bound was false, so it is done here. This keeps increments paired with the
            // decrements in onPause.
            service = binder.getService();

            // We are bound
            bound = true;

            // If the activity isn't in the background
            if(!isInBackground) {

                // Increment the number of active activities
                service.incrementActiveAcitivies();
            }

            // If the sidebar is available, set its communicator
            if(sideBarView != null) {
                // The sidebar may not exist yet when the binding completes.
                sideBarView.setLibraryServiceCommunicator(service);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean onLightTheme = prefs.getString("useTheme", "Light").equals("Light") ?
                true : false;

        // Get and set the theme
        int themeResource = RetuneApplication.getThemeResource(
                prefs.getString("useTheme", "Light"));
        // isDarkTheme must be set before super.onCreate, together with setTheme, so the base class
        // sees it.
        if(!prefs.getString("useTheme", "Light").equals("Light")) {
            isDarkTheme = true;
        }

        setTheme(themeResource);

        // Call the superclass method
        super.onCreate(savedInstanceState);

        // Set the UP button
        ActionBar actionBar = getActionBar();
        // Tablets get a fixed drawer width and phones get an offset.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Check if we are on a tablet or not
        if(DisplayInformation.isTablet(this)) {
            setDrawerWidth(R.dimen.slidingmenu_width);
        }
        else {
            setDrawerOffset(R.dimen.slidingmenu_offset);
        }

        // Connect to the LibraryCommunicatorService
        Intent boundIntent = new Intent(this, LibraryCommunicatorService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
        // onDestroy.
        bindService(boundIntent, connection, BIND_AUTO_CREATE);

        // Register for interesting events
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so the receiver fires right after registration with the
     * current state. updateKeepScreenOn covers the preference itself.
     */
    @Override
    public void onResume() {

        // Call superclass method
        super.onResume();

        // Register for changes to the battery
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Update the keep screen on, in case it was changed
        updateKeepScreenOn();

        // Add the activity as a foreground activity
        NotificationEmitter.getInstance().addForegroundActivity();

        // Set that the activity is not in the background
        isInBackground = false;

        // If we are bound to the library service
        if(bound) {

            // Increment active activities
            service.incrementActiveAcitivies();
        }
    }

    /**
     * unregisterReceiver must pair with the registration in onResume; unregistering a receiver
     * that is not registered throws.
     */
    @Override
    public void onPause() {

        // Call superclass method
        super.onPause();

        // Unregister for battery changes
        unregisterReceiver(batteryReceiver);

        // Remove the activity as a foreground activity
        NotificationEmitter.getInstance().removeForegroundActivity();

        // Set that the activity is in the background
        isInBackground = true;

        // If we are bound to the library service
        if(bound) {

            // Decrement active activities
            service.decrementActiveActivies();
        }
    }

    /**
     * Balances bindService and addListener from onCreate.
     */
    @Override
    public void onDestroy() {

        // Call superclass method
        super.onDestroy();

        // Disconnect from the LibraryCommunicationService
        unbindService(connection);

        // Remove listener from notifications
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Switch on the clicked item
        switch(item.getItemId()) {

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only RetunePreferencesFragment may be loaded by name; any other fragment name is
        // rejected.
        return (fragmentName.equals(RetunePreferencesFragment.class.getName()));
    }

    /**
     * An existing fragment tagged "sidebar" is reused, so re-creation does not add a second one.
     */
    @Override
    public Fragment createDrawerFragment() {

        // Grab an instance of the side bar view fragment
        sideBarView =
                (SideBarViewFragment) getFragmentManager().findFragmentByTag("sidebar");

        // If the instance is null, create a new one.
        if (sideBarView == null) {
            sideBarView = (SideBarViewFragment)
                    Fragment.instantiate(this, SideBarViewFragment.class.getName());
        }

        return sideBarView;
    }

    /**
     * Method for updating the keep screen on flag
     */
    protected void updateKeepScreenOn() {

        // Clear the keep screen on flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Check if we need to lock the screen
        if(PreferenceManager.getDefaultSharedPreferences(RetunePreferencesActivity.this)
                .getBoolean("screenLock", false)) {

            // Get if we are connected to external power
            boolean isConnectedToPower = PowerInformation.isConnectedToPower(RetunePreferencesActivity.this);

            // The flag was cleared above, so it ends up set only when the preference is on and
            // external power is connected.
            if(isConnectedToPower) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {

        // Switch on the notification type
        switch (notification.getType()) {

            // If keep screen on flag was changed
            case KEEP_SCREEN_ON_CHANGED:
                // Re-applies the screen flag as soon as the preference changes, without waiting
                // for a battery broadcast.
                updateKeepScreenOn();
                break;
        }
    }
}
