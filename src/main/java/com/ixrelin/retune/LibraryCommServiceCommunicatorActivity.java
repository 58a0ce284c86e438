/*
 * Base screen that binds to LibraryCommunicatorService and reports to it whether this activity is
 * in the foreground. It also sizes the side drawer for the device and runs a pop-up master volume
 * slider driven by the hardware volume keys, and it handles the menu actions shared by all
 * screens. onCreate binds the service. onServiceConnected stores it, calls serviceBound only when
 * a library database is loaded, and increments the active count unless the activity is paused.
 * After that, onResume and onPause keep the count paired. Every volume change goes first to the
 * LibraryInformation singleton, then to the popup, then to the service if one is bound.
 */
package com.ixrelin.retune;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.helpers.SpeakerVideoViewSelectorHelper;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.fragments.RetunePreferencesFragment;
import com.ixrelin.retune.ui.fragments.SideBarViewFragment;

import java.util.Timer;
import java.util.TimerTask;

public class LibraryCommServiceCommunicatorActivity extends BaseActivity {

    private static final String TAG = LibraryCommServiceCommunicatorActivity.class.getSimpleName();

    /**
     * Null until onServiceConnected runs, so adjustVolume checks it before use; the other callers
     * assume binding has already finished.
     */
    protected LibraryCommunicatorService service;
    /**
     * True only between onServiceConnected and onServiceDisconnected; it keeps onResume and
     * onPause from touching a service that is not connected.
     */
    private boolean bound = false;
    private boolean isInBackground = false; // While paused, a newly bound service isn't told about this activity

    private ViewGroup masterVolumeDialogContent = null;
    private SeekBar masterVolumeSeekBar = null;
    private PopupWindow masterVolumeDialog = null;
    /**
     * Percentage points added or removed per volume key press; for example, 97 plus one up press
     * gives 102, which incrementVolume clamps to 100.
     */
    private int masterVolumeStep = 5;

    /**
     * The pending auto-dismiss timer for the popup; it is set to null when the timer fires and in
     * onPause.
     */
    private Timer dismissVolumeTimer = null;
    /**
     * Cleared while the seek bar is being dragged, so displayMasterVolumeToast does not restart
     * the countdown mid-drag.
     */
    private boolean allowDismissDialogTimer = true;

    /**
     * Filled by createDrawerFragment; serviceBound hands it the service only if it already exists.
     */
    private SideBarViewFragment sideBarView = null;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            bound = false;
            // Base implementation is empty; subclasses override it to react to losing the service.
            serviceUnbound();
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binding) {
            // We've bound to LibraryCommunicatorService, cast the IBinder and get the service instance
            LibraryCommunicatorService.LibraryCommunicatorServiceBinder binder = (LibraryCommunicatorService.LibraryCommunicatorServiceBinder) binding;
            service = binder.getService();
            bound = true;
            // Subclasses get the serviceBound hook from here only when a database already exists;
            // otherwise the service is stored but not passed on.
            if( LibraryInformation.getInstance().getCurrentDatabase() != null )
            {
                serviceBound();
            }
            // Binding completes asynchronously, so the activity may already be paused here; in
            // that case onResume does the increment later, keeping it paired with the decrement in
            // onPause.
            if( !isInBackground )
            {
                service.incrementActiveAcitivies();
            }
        }

    };
	
	/* (non-Javadoc)
     * @see com.ixrelin.retune.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if( DisplayInformation.isTablet( this ) )
        {
            // Tablets use a fixed slide out width
            this.setDrawerWidth( R.dimen.slidingmenu_width );
        }
        else
        {
            // Landscape phones get the fixed width when it leaves at least the offset visible; for
            // example, with a 1280px screen, a 100px offset and a 300px menu, 300 < 1180, so the
            // fixed width is used.
            if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && this.getResources().getDimensionPixelSize( R.dimen.slidingmenu_width )
                    < ( DisplayInformation.getWidth( this ) - this.getResources().getDimensionPixelSize( R.dimen.slidingmenu_offset ) ) )
            {
                // For phones in Landscape mode, see if the side bar is smaller than the rest of the window size (minus the offset), if
                // so use that instead (makes it the same as Tablet UI)
                this.setDrawerWidth( R.dimen.slidingmenu_width );
            }
            else
            {
                // For non-tablets, set the slide out offset to leave some of the activity left on the screen
                this.setDrawerOffset( R.dimen.slidingmenu_offset );
            }
        }

        // Setup Master Volume
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused for every volume change; the parent is null because PopupWindow
        // supplies its own container.
        masterVolumeDialogContent = (ViewGroup)inflater.inflate( R.layout.master_volume_toaster, null, false );
        masterVolumeSeekBar = (SeekBar)masterVolumeDialogContent.findViewById( R.id.masterVol );
        masterVolumeDialog = new PopupWindow( this );
        masterVolumeDialog.setContentView( masterVolumeDialogContent );
        masterVolumeDialog.setBackgroundDrawable( this.getResources().getDrawable( android.R.color.transparent ) );

        float currentScreenWidth = DisplayInformation.getWidthInDp( this );
        // Screens narrower than 400dp get a full-width popup; wider screens get 400dp converted to
        // pixels.
        if( currentScreenWidth < 400 )
        {
            masterVolumeDialog.setWindowLayoutMode( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }
        else
        {
            // A width mode of 0 makes PopupWindow use the explicit setWidth value on the next
            // line.
            masterVolumeDialog.setWindowLayoutMode( 0, ViewGroup.LayoutParams.WRAP_CONTENT );
            masterVolumeDialog.setWidth( (int)DisplayInformation.convertDpToPixel( 400, this ) );
        }


        masterVolumeDialog.setAnimationStyle( R.style.window_animation );

        masterVolumeSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-enabling before starting the countdown makes the popup close 3 seconds after
                // the finger lifts.
                allowDismissDialogTimer = true;
                startDismissMasterVolumeToast();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelDismissMasterVolumeToast();

                // We don't want the toast to go away while we are still changing the value
                allowDismissDialogTimer = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // displayMasterVolumeToast calls setProgress, which also fires this listener with
                // fromUser false; the check stops that from looping back into adjustVolume.
                if( fromUser )
                {
                    adjustVolume( progress );
                }
            }
        } );

        Intent intent = new Intent( this, LibraryCommunicatorService.class );
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks arrive later on
        // the main thread.
        this.bindService( intent, connection, Context.BIND_AUTO_CREATE );
    }

    public void onResume()
    {
        super.onResume();
        this.isInBackground = false;
        if( bound )
        {
            // Paired with the decrement in onPause, so the service counts only visible activities.
            service.incrementActiveAcitivies();
        }

    }

    public void onPause()
    {
        super.onPause();

        // A pending dismiss is cancelled and the popup closed at once, so it does not stay over a
        // paused window.
        if( dismissVolumeTimer != null )
        {
            dismissVolumeTimer.cancel();
            dismissVolumeTimer = null;
            if( masterVolumeDialog.isShowing() )
            {
                masterVolumeDialog.dismiss();
            }
        }

        // Set before the decrement so that a connection arriving while paused does not increment
        // the count.
        this.isInBackground = true;
        if( bound )
        {
            service.decrementActiveActivies();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Matches the bindService call in onCreate.
        this.unbindService( connection );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.search:
                intent = new Intent( this, SearchViewActivity.class );
                // CLEAR_TOP reuses a SearchViewActivity already in the back stack and removes the
                // activities above it.
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                result = true;
                break;
            case R.id.speakers:
                SpeakerVideoViewSelectorHelper.showSpeakerOrVideoActivity( this );
                result = true;
                break;
            case R.id.settings:
                intent = new Intent( this, RetunePreferencesActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                // Opens the preferences activity straight on RetunePreferencesFragment, without
                // the header list, titled with the general string.
                intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT, RetunePreferencesFragment.class.getName() );
                intent.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
                intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.general );
                startActivity( intent );
                result = true;
                break;
            case R.id.disconnect_from_library:
                // Disconnecting is broadcast rather than done here; listeners such as
                // NowPlayingViewActivity finish when they receive it.
                NotificationEmitter.getInstance().emitNotification( NotificationType.DISCONNECT_FROM_LIBRARY,
                        new DisconnectFromLibraryBody( true, true ), false );
                result = true;
                break;
            case R.id.help:
                // Hands the help page to whichever app handles ACTION_VIEW for that URI.
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://help.example/faq/" ) );
                startActivity( intent );
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // With the useVolumeButtons preference on (the default), volume keys drive the library
        // volume and are consumed, so the device volume stays unchanged.
        if( prefs.getBoolean( "useVolumeButtons", true ) )
        {
            if( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
            {
                incrementVolume();
            }
            else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
            {
                decrementVolume();
            }
            else
            {
                result = super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike onKeyDown, this ignores the useVolumeButtons preference.
        boolean result = true;

        // Volume key releases are always consumed
        if( keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN )
        {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.ixrelin.retune.BaseActivity#createDrawerFragment()
     */
    @Override
    public Fragment createDrawerFragment() {

        // Reusing a fragment the FragmentManager already restored under "sidebar" avoids adding a
        // second sidebar when the activity is recreated.
        sideBarView = (SideBarViewFragment) getFragmentManager().findFragmentByTag( "sidebar" );
        if( sideBarView == null )
        {
            sideBarView = (SideBarViewFragment) Fragment.instantiate
                    (this, SideBarViewFragment.class.getName());

        }
        return sideBarView;
    }

    /**
     * Subclasses that override this must call super, or the sidebar never receives the service.
     */
    protected void serviceBound(){
        if( sideBarView != null )
        {
            sideBarView.setLibraryServiceCommunicator( service );
        }
    }

    protected void serviceUnbound()
    {
    }


    /**
     * The seek bar is set before the popup shows, so the popup opens at the new value, centered
     * over the content view.
     */
    protected void displayMasterVolumeToast( int value )
    {
        masterVolumeSeekBar.setProgress( value );
        masterVolumeDialog.showAtLocation( (View) this.getWindow().getDecorView().findViewById( android.R.id.content ), Gravity.CENTER, 0, 0 );

        // Each change restarts the 3-second countdown unless a drag is in progress.
        if( allowDismissDialogTimer )
        {
            cancelDismissMasterVolumeToast();
            startDismissMasterVolumeToast();
        }
    }

    protected void startDismissMasterVolumeToast()
    {
        // A new Timer is made for each countdown because a cancelled java.util.Timer cannot be
        // rescheduled; the final local lets the task cancel its own timer thread.
        final Timer timer = new Timer();
        dismissVolumeTimer = timer;
        dismissVolumeTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // TimerTask runs on the Timer's background thread, and the popup may only be
                // touched on the UI thread.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( masterVolumeDialog.isShowing() )
                        {
                            masterVolumeDialog.dismiss();
                        }
                        dismissVolumeTimer = null;
                    }
                } );
            }
        }, 3 * DateUtils.SECOND_IN_MILLIS );
    }

    protected void cancelDismissMasterVolumeToast()
    {
        // Cancelling drops the pending task; the field keeps the cancelled timer until
        // startDismissMasterVolumeToast replaces it.
        if( dismissVolumeTimer != null )
        {
            dismissVolumeTimer.cancel();
        }
    }

    protected int getMasterVolume()
    {
        return LibraryInformation.getInstance().getVolume();
    }

    protected void adjustVolume( int value )
    {
        // Local state is updated first, so a quick second key press starts from the new value even
        // without a service.
        LibraryInformation.getInstance().setVolume( value );
        displayMasterVolumeToast( value );
        if( service != null )
        {
            service.setVolume( value, false );
        }
    }

    protected void incrementVolume(){
        // Works from the stored volume rather than the seek bar, so repeated presses add up: 90
        // becomes 95, then 100.
        int volume = getMasterVolume();
        volume += masterVolumeStep;
        if( volume > 100 )
        {
            volume = 100;
        }
        adjustVolume( volume );
    }

    protected void decrementVolume()
    {
        int volume = getMasterVolume();
        // For example, 3 minus the step of 5 gives -2, which is clamped to 0.
        volume += -masterVolumeStep;
        if( volume < 0 )
        {
            volume = 0;
        }
        adjustVolume( volume );
    }

    protected boolean checkIfServiceIsRunning()
    {
        // The check is whether a library database is loaded, not whether this activity is bound.
        return LibraryInformation.getInstance().getCurrentDatabase() != null;
    }

    protected void handleWhenServiceIsNotOn() {
        // After broadcasting the disconnect, it routes the user: with no saved "defaultLibrary" it
        // opens pairing, otherwise ConnectingActivity with that name. It then finishes this
        // activity.
        NotificationEmitter.getInstance().emitNotification( NotificationType.DISCONNECT_FROM_LIBRARY,
                new DisconnectFromLibraryBody( true, true ), true );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        String deviceName = prefs.getString( "defaultLibrary", null );
        Intent intent;
        if( deviceName == null )
        {
            intent = new Intent( this, PairLibraryActivity.class );
        }
        else
        {
            intent = new Intent( this, ConnectingActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "name", deviceName );
        }
        startActivity( intent );
        this.finish();
    }
}
