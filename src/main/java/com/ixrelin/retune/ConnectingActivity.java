/*
 * Shows a "connecting" screen while the bound LibraryCommunicatorService connects to a paired
 * library, then opens the start view chosen in preferences. The library name comes from the launch
 * extras or, when LISTEN_FOR_CONNECTION is present, from the saved default library, and in that
 * case the service is only bound, not started. The resume, pause and bind callbacks keep the
 * service's active-activity count in step with whether this screen is in the foreground. Success
 * arriving by notification, on bind or on resume goes through handleLibraryConnectionFinished.
 * Failures become dialogs after a 500 ms timer that a newer error or a success cancels, and
 * dismissing one returns to library selection.
 */
package com.ixrelin.retune;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.net.enums.ErrorCodes;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectingActivity extends BaseActivity implements INotificationListener<NotificationType>
{
	//region Fields
	private static final String TAG = ConnectingActivity.class.getSimpleName();

	// Start Variables
	public static final String NAME = "name";
	/**
	 * Only the presence of this key matters; its value is never read.
	 */
	public static final String LISTEN_FOR_CONNECTION = "listenForConnection";

	// Notification Types
	private static final NotificationType[] s_interestedTypes = {NotificationType.SERVER_INFO_FINISHED, NotificationType.LIBRARY_CONNECTION_FINISHED,
		NotificationType.LIBRARY_CONNECTION_FAILED, NotificationType.GET_SERVER_INFO_FAILED, NotificationType.LOGIN_FAILED,
		NotificationType.GET_DATABASES_FAILED, NotificationType.GET_PLAYLISTS_FAILED,
		NotificationType.DISCONNECT_FROM_LIBRARY, NotificationType.DISCONNECT_IN_BACKGROUND};

	private TextView lblConnecting;

	// Service Information
	private boolean bound = false;
	private LibraryCommunicatorService service = null;
	/**
	 * True between onPause and onResume; it gates both the active-activity count and the hand-off
	 * to the next screen.
	 */
	private boolean isInBackground = false;
	private String name = "";

	// Displaying errors delay
	private Timer errorDialogTimer = null;
	//endregion

	//region Base Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connecting);

		Bundle bundle = getIntent().getExtras();
		name = bundle.getString(NAME);

		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

		// Start Up and bind the service
		Intent intent = new Intent(getApplicationContext(), LibraryCommunicatorService.class);
		intent.putExtra("name", name);
		// BIND_AUTO_CREATE creates the service for the binding if needed, while startService below
		// also keeps it running on its own after this activity unbinds.
		bindService(intent, connection, BIND_AUTO_CREATE);

		if (!bundle.containsKey(LISTEN_FOR_CONNECTION))
		{
			startService(intent);
		}
		else
		{
			// In listening mode the name from the extras is replaced by the stored default
			// library.
			name = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultLibrary", null);
			if (name == null)
			{
				// With no default library there is nothing to wait for, so the user is sent to
				// pick one; the return skips the lookup, and onDestroy still unbinds and removes
				// the listener.
				Intent selectIntent = new Intent(this, SelectLibraryViewActivity.class);
				startActivity(selectIntent);
				finish();
				return;
			}
		}

		final PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
		dataSource.open();
		Library library = dataSource.getLibrary(name);
		dataSource.close();

		// A name with no paired record is reported at once rather than through the delayed error
		// timer.
		if (library == null)
		{
			// Uses the same code that LIBRARY_CONNECTION_FAILED maps to this message.
			createAndShowDialog(R.string.communication_error, R.string.unable_to_find_library_in_db, ErrorCodes.UNABLE_TO_FIND_LIBRARY_IN_DB, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finishAndStartSelecLibraryActivity();
				}
			});
		}
		else
		{
			// Set up the preferences to have the library as default
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			prefEditor.putString("defaultLibrary", name);
			// commit writes synchronously, so the default library is stored before connection work
			// continues.
			prefEditor.commit();

			lblConnecting = (TextView) findViewById(R.id.lblConnecting);
			lblConnecting.setText(String.format(getString(R.string.connecting_to_library), library.getLibraryName()));
		}
	}

	private void finishAndStartSelecLibraryActivity()
	{
		Intent intent = new Intent(this, SelectLibraryViewActivity.class);
		// The activity finishes before starting the selector; both calls take effect once this
		// method returns.
		finish();
		startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isInBackground = false;
		if (bound)
		{
			// Paired with the decrement in onPause; if the service binds while the activity is
			// paused, onServiceConnected skips the increment, so the count is only raised while
			// this screen is visible.
			service.incrementActiveAcitivies();
			// Catches a connection that completed while in the background, since
			// LIBRARY_CONNECTION_FINISHED is ignored then.
			if (service.getConnectionStatus() == ConnectionStatus.CONNECTED)
			{
				handleLibraryConnectionFinished();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isInBackground = true;
		if (bound)
		{
			service.decrementActiveActivies();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
		// Cancelling the timer stops a queued error dialog from opening on an activity that is
		// already destroyed.
		cancelNetworkErrorTimer();
		unbindService(connection);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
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

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId())
		{
			case R.id.disconnect_from_library:
			{
				Intent intent = new Intent(this, SelectLibraryViewActivity.class);
				startActivity(intent);

				// This activity is itself registered for DISCONNECT_FROM_LIBRARY, and
				// handleNotification responds to it by finishing.
				NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(true, true), true);
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	//endregion

	//region Service Connection
	private ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the stale service reference is kept, but every use in
			// onResume and onPause is guarded by bound.
			bound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder binding)
		{
			LibraryCommunicatorService.LibraryCommunicatorServiceBinder binder = (LibraryCommunicatorService.LibraryCommunicatorServiceBinder)binding;
			service = binder.getService();
			bound = true;
			// serviceBound runs before the increment, so an already-connected service resets the
			// count and starts the next screen before this screen adds its own count.
			serviceBound();
			if (!isInBackground)
			{
				service.incrementActiveAcitivies();
			}
		}
	};

	protected void serviceBound()
	{
		if (service.getConnectionStatus() == ConnectionStatus.CONNECTED)
		{
			handleLibraryConnectionFinished();
		}
	}

	protected void serviceUnbound()
	{

	}
	//endregion

	//region Supporting Methods
	@Override
	public void handleNetworkError(final int title, final int message, final Object object)
	{
		// Only the newest error is shown: any pending dialog is dropped before a new one is
		// scheduled.
		cancelNetworkErrorTimer();

		final Runnable r = new Runnable() {
			public void run() {
				// The body must be an ErrorCodeBody; the cast runs inside the runnable, so a wrong
				// type fails on the UI thread when the dialog comes due.
				ErrorCodeBody networkError = (ErrorCodeBody) object;
				createAndShowDialog(title, message, networkError.getErrorCode(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finishAndStartSelecLibraryActivity();
					}
				});
			}
		};

		displayErrorDialogAfterTime(r);
	}

	private void cancelNetworkErrorTimer() {
		if (errorDialogTimer != null)
		{
			errorDialogTimer.cancel();
			errorDialogTimer = null;
		}
	}

	private void displayErrorDialogAfterTime(final Runnable r)
	{
		errorDialogTimer = new Timer();
		// The Timer task runs on a background thread, so the dialog work is posted back with
		// runOnUiThread after 500 ms; a success arriving within that window cancels it.
		errorDialogTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(r);
			}
		}, 500);
	}

	/**
	 * Overload taking an already formatted message, used when the text must include the library
	 * name.
	 */
	protected void handleNetworkError(final int title, final String message, final Object object)
	{
		cancelNetworkErrorTimer();

		final Runnable r = new Runnable() {
			public void run() {
				final ErrorCodeBody networkError = (ErrorCodeBody) object;
				createAndShowDialog(title, message, networkError.getErrorCode(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finishAndStartSelecLibraryActivity();
					}
				});
			}
		};

		displayErrorDialogAfterTime(r);
	}

	private void handleLibraryConnectionFinished()
	{
		// Cancelling first stops a late failure dialog from appearing after the connection has
		// succeeded.
		cancelNetworkErrorTimer();

		// The count is reset before the next activity starts, so that activity begins counting
		// from zero.
		service.resetActiveActivities();
		Intent intent;
		// The preference is stored as a string and parsed, defaulting to "0"; any value matching
		// neither constant, for example one added later, falls through to LibraryViewActivity.
		int defaultViewId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("defaultViewUponConnection", "0"));
		if (defaultViewId == RetunePreferencesData.NOW_PLAYING_DEFAULT_VIEW)
		{
			intent = new Intent(this, NowPlayingViewActivity.class);
		}
		else if(defaultViewId == RetunePreferencesData.UP_NEXT_DEFAULT_VIEW)
		{
			intent = new Intent(this, UpNextViewActivity.class);
		}
		else
		{
			intent = new Intent(this, LibraryViewActivity.class);
		}
		// CLEAR_TOP removes activities above an existing instance of the target so the user lands
		// on a single copy of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	//endregion

	//region Notifications
	@Override
	public void handleNotification(Notification<NotificationType> notification)
	{
		switch (notification.getType())
		{
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY:
			{
				finish();
				break;
			}
			case LIBRARY_CONNECTION_FAILED:
			{
				ErrorCodeBody networkError = (ErrorCodeBody)notification.getBody();
				// The error code chooses between "not in database" and "unable to locate" wording,
				// with the same delayed dialog path for both.
				if (networkError.getErrorCode() == ErrorCodes.UNABLE_TO_FIND_LIBRARY_IN_DB)
				{
					handleNetworkError(R.string.communication_error, R.string.unable_to_find_library_in_db, networkError);
				}
				else
				{
					handleNetworkError(R.string.communication_error, R.string.unable_to_locate_library, networkError);
				}
				break;
			}
			case LIBRARY_CONNECTION_FINISHED:
			{
				// While in the background the hand-off waits; onResume checks the connection
				// status and completes it then.
				if (!isInBackground)
				{
					handleLibraryConnectionFinished();
				}
				break;
			}
			case GET_SERVER_INFO_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.unable_to_retrieve_server_info, notification.getBody());
				break;
			}
			case LOGIN_FAILED:
			{
				ErrorCodeBody networkError = (ErrorCodeBody)notification.getBody();
				// Code 0 is a plain login failure, 503 means the library no longer accepts this
				// pairing, and any other code gets the generic connection message.
				if (networkError.getErrorCode() == 0)
				{
					handleNetworkError(R.string.communication_error, R.string.login_failed, networkError);
				}
				else if (networkError.getErrorCode() == 503)
				{
					// The library is read again to put its display name into the no-longer-paired
					// message.
					PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
					dataSource.open();
					Library library = dataSource.getLibrary(name);
					dataSource.close();

					String body = String.format(getResources().getString(R.string.no_longer_paired), library.getLibraryName());
					handleNetworkError(R.string.communication_error, body, notification.getBody());
				}
				else
				{
					handleNetworkError(R.string.communication_error, R.string.failed_to_connect_to_library, networkError);
				}
				break;
			}
			case SERVER_INFO_FINISHED:
			{
				// This body is a Library rather than an error body, and the label is refreshed
				// with the name the server reported.
				Library library = (Library)notification.getBody();
				lblConnecting.setText(String.format(getString(R.string.connecting_to_library), library.getLibraryName()));
				break;
			}
			case GET_DATABASES_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.failed_to_connect_to_library, notification.getBody());
				break;
			}
			case GET_PLAYLISTS_FAILED:
			{
				// A playlist failure is reported only while the current database is the local one;
				// for any other database it is ignored.
				if (LibraryInformation.getInstance().getCurrentDatabase().equals(LibraryInformation.getInstance().getLocalDatabase()))
				{
					handleNetworkError(R.string.communication_error, R.string.get_playlists_failed, notification.getBody());
				}
				break;
			}
		}
	}
	//endregion
}
