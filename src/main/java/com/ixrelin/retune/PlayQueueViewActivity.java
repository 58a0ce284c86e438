/*
 * Hosts the play queue list and a small now-playing fragment for the connected library. If the
 * library service is not running at creation, it defers to handleWhenServiceIsNotOn and subscribes
 * to nothing. Otherwise it sets the title and listens for seven notification types. Once the
 * service binds, both fragments receive the communicator and the service starts watching for the
 * app going to the background. Notifications recreate the screen on theme change, report failed
 * queue commands, or leave the screen, going to library selection or ConnectingActivity where
 * needed.
 */
package com.ixrelin.retune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.PlayQueueViewFragment;

public class PlayQueueViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType>  {

    @SuppressWarnings("unused")
	private static final String TAG = PlayQueueViewActivity.class.getSimpleName();

	private static final NotificationType[] s_interestedTypes = {NotificationType.THEME_UPDATED,
        	   NotificationType.DISCONNECT_FROM_LIBRARY,
        	   NotificationType.REBUILD_CONNECTION,
        	   NotificationType.DISCONNECT_IN_BACKGROUND,
        	   NotificationType.CLEAR_PLAY_QUEUE_FAILED,
        	   NotificationType.CUE_QUEUED_SONG_FAILED,
        	   NotificationType.SWITCH_DATABASES};
    
    private PlayQueueViewFragment playQueue = null;
    private NanoNowPlayingViewFragment nowPlaying = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_queue_view);
        // Either fragment lookup can return null, which is why serviceBound checks each one before
        // use.
        nowPlaying = (NanoNowPlayingViewFragment)getFragmentManager().findFragmentById(R.id.miniNowPlaying);
        playQueue = (PlayQueueViewFragment)getFragmentManager().findFragmentById(R.id.play_queue);

        // Make sure we're still connected
        if(!checkIfServiceIsRunning())
        	handleWhenServiceIsNotOn();
       	else { // Do the necessary subscription for this
	        getActionBar().setTitle(R.string.now_playing_queue);

			NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
    	
    	NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.up_next_view_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch(item.getItemId()) {
		}
		
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void serviceBound() {
    	super.serviceBound();
    	
		if(playQueue != null)
			playQueue.setLibraryServiceCommunicator(service);
		
		if(nowPlaying != null)
			nowPlaying.setLibraryServiceCommunicator(service);
    	
		// Background watching starts only after binding. DISCONNECT_IN_BACKGROUND is among the
		// subscribed types and closes this screen.
		service.startWatchingForAppInBackground();
    }
    
    @Override
    protected void serviceUnbound() {
    	super.serviceUnbound();
    }

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType())
		{
		case THEME_UPDATED:
			recreate();
			break;
		case DISCONNECT_FROM_LIBRARY:
			// If we are the task root we should go back to home
			if(isTaskRoot())
			{
			   	// This runs only when this activity is the task root, so the user is left with the
			   	// library selection screen rather than an empty task.
			   	Intent selectLibraryIntent = new Intent(this, SelectLibraryViewActivity.class);
			   	startActivity(selectLibraryIntent);
			 }
			
			finish();
		   	break;
		case REBUILD_CONNECTION:
			// Rebuild the connection
			{
			   Intent connectIntent = new Intent(this, ConnectingActivity.class);
			   // ConnectingActivity is started with listenForConnection set to true, and this
			   // screen is then finished.
			   connectIntent.putExtra("listenForConnection", true);
			   
			   startActivity(connectIntent);
			   finish();
			}
			break;
		case CLEAR_PLAY_QUEUE_FAILED:
			// The notification body is passed to the inherited handleNetworkError together with
			// the title and message string resources.
			handleNetworkError(R.string.communication_error, R.string.failed_to_clear_play_queue, notification.getBody());
			break;
		case CUE_QUEUED_SONG_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_cue_music, notification.getBody());
			break;
		// SWITCH_DATABASES falls through to DISCONNECT_IN_BACKGROUND, so both simply finish.
		case SWITCH_DATABASES:
		case DISCONNECT_IN_BACKGROUND:
			finish();
			break;
		}
	}       
}
