/*
 * Shows a "switching to" screen while the app moves to the shared library whose database id comes
 * in the launching intent, then opens the user's default view once that library's playlists are
 * available. The activity binds to LibraryCommunicatorService. Once bound, it either asks the
 * service for playlists or, if they are already loaded, moves on at once. Completion and failure
 * come back as notifications from NotificationEmitter. The isInBackground flag holds back
 * navigation until the activity is in the foreground, and onResume checks again. A failure dialog
 * sends the app back to the local library by restarting this same activity for it.
 */
package com.ixrelin.retune;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.services.LibraryCommunicatorService;

public class SwitchSharedLibraryActivity extends BaseActivity implements INotificationListener<NotificationType> {
	public static final String SWITCH_TO_LIBRARY = "switchToLibrary";
	@SuppressWarnings("unused")
	private static final String TAG = SwitchSharedLibraryActivity.class.getSimpleName();
	
	/**
	 * Only these notification types reach handleNotification, and the same array is passed to both
	 * addListener and removeListener so the registration is undone exactly.
	 */
	private static final NotificationType[] s_interestedTypes = new NotificationType[] {
		NotificationType.LIBRARY_CONNECTION_FINISHED,
		NotificationType.LIBRARY_CONNECTION_FAILED,
		NotificationType.GET_PLAYLISTS_FAILED,
		NotificationType.DISCONNECT_FROM_LIBRARY,
		NotificationType.DISCONNECT_IN_BACKGROUND
	};
	
	private LibraryDatabase database = null;
	private TextView lblConnecting;
	
	private boolean bound=false;
	private LibraryCommunicatorService service=null;
	/**
	 * True from onPause until onResume; it decides whether navigation may happen now and whether a
	 * new binding should count this activity as active.
	 */
	private boolean isInBackground=false;
	/**
	 * Binding finishes asynchronously, so onResume may already have run while bound was still
	 * false and skipped its increment; onServiceConnected makes up for that by incrementing when
	 * the activity is in the foreground.
	 */
	private ServiceConnection connection=new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound=false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binding) {
			LibraryCommunicatorService.LibraryCommunicatorServiceBinder binder=(LibraryCommunicatorService.LibraryCommunicatorServiceBinder)binding;
			service=binder.getService();
			bound=true;
			serviceBound();
			if (!isInBackground) {
				service.incrementActiveAcitivies();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connecting);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry SWITCH_TO_LIBRARY with the id of a database known to
		// LibraryInformation.
		int id = extras.getInt(SWITCH_TO_LIBRARY);
		database = LibraryInformation.getInstance().getDatabase(id);
		
		// Registered before binding, and the playlist fetch only starts in serviceBound, so the
		// outcome notifications of that fetch reach this listener.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		
		Intent intent = new Intent(getApplicationContext(), LibraryCommunicatorService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		
		lblConnecting = (TextView)findViewById(R.id.lblConnecting);
		lblConnecting.setText(String.format(getString(R.string.switching_to),
				database.getName()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isInBackground = false;
		
		// When binding has not finished yet, the increment and the playlist check are left to
		// onServiceConnected.
		if (bound) {
			service.incrementActiveAcitivies();
			
			// This catches a LIBRARY_CONNECTION_FINISHED that arrived while paused and was ignored
			// in handleNotification.
			if (LibraryInformation.getInstance().getCurrentDatabase().getPlaylists() != null) {
				handlePlaylistsRetrieved();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isInBackground=true;
		
		// Pairs with the increments in onResume and onServiceConnected so the service's active
		// count stays balanced.
		if (bound) {
			service.decrementActiveActivies();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
		unbindService(connection);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.connecting_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.disconnect_from_library:
				Intent intent = new Intent(this, SelectLibraryViewActivity.class);
				startActivity(intent);
				// This activity listens for DISCONNECT_FROM_LIBRARY itself, so the emitted
				// notification also finishes it after the selector has been started.
				NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(true, true), true);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void handleNetworkError(int title, int message, Object object) {
		// The body is expected to be an ErrorCodeBody; dismissing the dialog through its button
		// reverts to the local library.
		ErrorCodeBody networkError = (ErrorCodeBody)object;
		createAndShowDialog(title, message, networkError.getErrorCode(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				revertToOldLibrary();
			}
		});
	}
	
	protected void handleNetworkError(int title, String message, Object object) {		
		ErrorCodeBody networkError = (ErrorCodeBody)object;
		createAndShowDialog(title, message, networkError.getErrorCode(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				revertToOldLibrary();
			}
		});
	}
	
	private void handlePlaylistsRetrieved() {
		// The preference is stored as a string, so it is parsed here; it defaults to 0, and any
		// value matching neither constant opens LibraryViewActivity.
		int defaultView = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("defaultViewUponConnection", "0"));
		
		Intent intent = null;
		if (defaultView == RetunePreferencesData.NOW_PLAYING_DEFAULT_VIEW) {
			intent = new Intent(this, NowPlayingViewActivity.class);
		} else if (defaultView == RetunePreferencesData.UP_NEXT_DEFAULT_VIEW) {
			intent = new Intent(this, UpNextViewActivity.class);
		} else {
			intent = new Intent(this, LibraryViewActivity.class);
		}
		
		// The target is started with CLEAR_TOP and this screen then finishes, so Back does not
		// return to the connecting screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY:
				finish();
				break;
			case LIBRARY_CONNECTION_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.unable_to_locate_library, notification.getBody());
				break;
			}
			case LIBRARY_CONNECTION_FINISHED:
				// Navigation is deferred while paused; onResume rechecks the loaded playlists and
				// navigates then.
				if (!isInBackground) {
					handlePlaylistsRetrieved();
				}
				break;
			case GET_SERVER_INFO_FAILED:
				handleNetworkError(R.string.communication_error, R.string.unable_to_retrieve_server_info, notification.getBody());
			case SERVER_INFO_FINISHED: {
				Library body = (Library)notification.getBody();
				
				lblConnecting.setText(String.format(getString(R.string.switching_to),
						database.getName()));
				
				break;
			}
			case GET_DATABASES_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_connect_to_library, notification.getBody());
				break;
			}
			case GET_PLAYLISTS_FAILED: {
				ErrorCodeBody networkError = (ErrorCodeBody)notification.getBody();
				// An HTTP 401 status means the library needs a password, so the user sees a
				// password-specific message.
				if (networkError.getErrorCode() == 401) {
					handleNetworkError(R.string.communication_error, R.string.failed_to_switch_library_has_password, notification.getBody());
				} else {
					handleNetworkError(R.string.communication_error, R.string.failed_to_switch_library, notification.getBody());
				}
				
				break;
			}
		}
	}

	/**
	 * Called from onServiceConnected after service is set. getPlaylists(true) starts the fetch,
	 * whose result arrives as a LIBRARY_CONNECTION_FINISHED or GET_PLAYLISTS_FAILED notification.
	 */
	protected void serviceBound() {
		// Playlists already loaded means there is nothing to fetch, so the switch completes at
		// once, or in onResume when bound while paused.
		if (LibraryInformation.getInstance().getCurrentDatabase().getPlaylists() != null) {
			if (!isInBackground) {
				handlePlaylistsRetrieved();
			}
		} else {
			service.getPlaylists(true);
		}
	}

	protected void serviceUnbound() {
		
	}
	
	/**
	 * Makes the local database current and relaunches this activity with its id, so the fallback
	 * goes through the same bind-and-fetch flow. This activity is finished before the new one is
	 * started.
	 */
	private void revertToOldLibrary() {
		LibraryInformation.getInstance().setCurrentDatabase(LibraryInformation.getInstance().getLocalDatabase());
		Intent intent = new Intent(this, SwitchSharedLibraryActivity.class);
		intent.putExtra(SwitchSharedLibraryActivity.SWITCH_TO_LIBRARY, LibraryInformation.getInstance().getCurrentDatabase().getId());
		finish();
		startActivity(intent);
	}
}
