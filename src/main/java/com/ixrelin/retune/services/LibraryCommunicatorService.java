package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import com.ixrelin.library.net.NetworkIpHelper;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.threading.ThrottledCall;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//This service handles the connection and communication with the library.
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {

	public final static int ID = 1;
	public final static String TAG = LibraryCommunicatorService.class.getSimpleName();

	public static final String SCREEN_OFF_DISCONNECT = "screenOffDisconnect";
	public static final String TOGGLE_PLAY_PAUSE = "togglePlayPause";
	public static final String MOVE_BACK = "moveBack";
	public static final String MOVE_NEXT = "moveNext";
	public static final String RATE_SONG = "rateSong";
	public static final String RATE_SONG_100 = "rateSong100";
	public static final String RATE_SONG_80 = "rateSong80";
	public static final String RATE_SONG_60 = "rateSong60";
	public static final String RATE_SONG_40 = "rateSong40";
	public static final String RATE_SONG_20 = "rateSong20";
	public static final String RATE_SONG_VALUE = "rateSongValue";
	public static final String VOLUME_UP = "volumeUp";
	public static final String VOLUME_DOWN = "volumeDown";
	public static final String VOLUME_VALUE = "com.ixrelin.retune.intent.volume_changed";
	public static final String CLOSE_NOTIFICATION_BAR = "closeNotificationBar";
	public static final String PAUSE_FROM_CALL = "pauseFromCall";
	public static final String PLAY_FROM_HANG_UP = "playFromHangUp";
	public static final String FROM_WIDGET = "fromWidget";
	public static final String NAME ="name";

	private static final NotificationType[] s_interestedTypes = {
		NotificationType.FOUND_LIBRARIES_CHANGED,
		NotificationType.DISCONNECT_FROM_LIBRARY,
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.THEME_UPDATED,
		NotificationType.SWITCH_DATABASES
	};

	
	private WifiConnectionHelper wifiConnectionHelper;
	private ThrottledCall sendAudioCaller;
	private Timer retryUpldatePlayerStatusTimer;
	private Timer moveToBackgroundTimer;
	private Timer moveToForegroundTimer;

    public boolean isInBackground() {
        return isInBackground;
    }

    /**
     * The value is also stored in preferences so that it survives a restart of the service.
     */
    public void setInBackground(boolean inBackground) {
        isInBackground = inBackground;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isInBackground", inBackground);
        editor.apply();
    }

    public boolean isShouldDisplayNotification() {
        return shouldDisplayNotification;
    }

    public void setShouldDisplayNotification(boolean display){
        shouldDisplayNotification = display;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shouldDisplayNotification", display);
        editor.apply();
    }

	private String libraryName = null;

	private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
	private Timer connectionTimer = null;	//the amount of time to wait before we decide the connection failed
	private PendingIntent screenOffDisconnectPendingIntent;
	private LibraryCommunicator libraryComm = null;
	private int activeActivities = 0;
	private boolean isInBackground = false;
	private boolean tryLocator = false;
	private boolean updateVolume = true;
	private boolean resumePlayingOnHangUp = false;	//set when playback was paused because of a phone call
	private String actionOnConnect = null;
	private boolean screenOn = true;
	private boolean onCall = false;
	private int useDatabaseId = Integer.MIN_VALUE;
	private boolean shouldDisplayNotification = false;
	private boolean watchForAppInBackground = false;

	private Notification notification = null;
	private RemoteViews contentView = null;
	private RemoteViews bigContentView = null;

	private Lock searchLock = new ReentrantLock();
	private CharSequence currentSearchText = "";
	private LibraryRequest currentSearch = null;

	private LibraryRequest getPlayingArtistName = null;
	
	//This is the listener for the screen being turned on or off.
	private final BroadcastReceiver screenReveiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				//--- the screen has been turned off ---
				handleScreenOff();
			}else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				//--- the screen has been turned on ---
				handleScreenOn();
			}
		}
		
	};
	
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LibraryCommunicatorService.this);
        	boolean pauseOnIncomingCalls = prefs.getBoolean("pauseOnIncomingCalls", false);

        	// Calls are handled only when both the pause preference and the background preference
        	// are on.
        	if(pauseOnIncomingCalls && prefs.getBoolean("runInBackground", true)){
        		switch(state){
        			// IDLE is also reported as soon as listening starts. In that case
        			// resumePlayingOnHangUp is false and the hang-up intent changes nothing.
        			case TelephonyManager.CALL_STATE_IDLE:
        				Intent intent = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
        				// onCall is cleared before the intent is sent, so the next ring can pause
        				// playback again.
        				LibraryCommunicatorService.this.onCall = false;
        				intent.setAction(PLAY_FROM_HANG_UP);
        				// Call events are sent through onStartCommand so that they share its
        				// locking and its handling of connection states.
        				startService(intent);
        				break;
        			case TelephonyManager.CALL_STATE_RINGING:
        			case TelephonyManager.CALL_STATE_OFFHOOK:
        				Intent pauseIntent = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
        				pauseIntent.setAction(PAUSE_FROM_CALL);
        				startService(pauseIntent);
        		}
        	}
        }
    };
	
	public class LibraryCommunicatorServiceBinder extends Binder{
        public LibraryCommunicatorService getService() { 
            return LibraryCommunicatorService.this;
        }
    }
	
	private IBinder binder = new LibraryCommunicatorServiceBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
				
		Log.e(TAG, "Starting Service");
		
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReveiver, filter);
		
		//Check to see if the screen is on
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The receiver reports only changes, so the state at startup is read directly.
		screenOn = pm.isScreenOn();
		
		wifiConnectionHelper = new WifiConnectionHelper(this, this);
		wifiConnectionHelper.startMonitoring();
		
		sendAudioCaller = new ThrottledCall(1500);
		
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * START_STICKY below lets the system recreate the service with a null intent, so this method
	 * has to handle both a null intent and one carrying an action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		
		// A null intent means a restart. Call state from before the restart is dropped, so a later
		// hang-up only resumes playback after a new PAUSE_FROM_CALL.
		if(intent == null){
			onCall = false;
			resumePlayingOnHangUp = false;
			
			//Restarted without an intent: reconnect to the default library
			if(connectionStatus == ConnectionStatus.NOT_CONNECTED){
				Log.w(TAG, "Starting with no intent... will connect to default library");
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				String name = sharedPrefs.getString("defaultLibrary", "");
				useDatabaseId = Integer.MIN_VALUE;
				// Read back the value stored by setShouldDisplayNotification, because the field
				// was reset when the service was recreated.
				shouldDisplayNotification = sharedPrefs.getBoolean("shouldDisplayNotification", shouldDisplayNotification);
                setInBackground(true);
				startConnectionProcessTo(name);
			}
		}else{
			String name = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultLibrary", "");
			
			if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey(NAME)){
				//This will be when we're trying to create a new connection to a library
				
				//If we're not connected to a library then kick off the connection process
				if(connectionStatus == ConnectionStatus.NOT_CONNECTED){
					if(intent.getExtras().containsKey(NAME)){
						useDatabaseId = Integer.MIN_VALUE;
						startConnectionProcessTo(intent.getExtras().getString(NAME));
					}else{
						useDatabaseId = Integer.MIN_VALUE;
						startConnectionProcessTo(name);
					}
				}else if(connectionStatus == ConnectionStatus.CONNECTED){
					//Finish starting the app (this might be due to them selecting the app while it's already running)
					NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FINISHED, null);
				}
			}else if(intent.getAction().equals(PLAY_FROM_HANG_UP)  && resumePlayingOnHangUp){
				synchronized(this){
					if(resumePlayingOnHangUp){
						resumePlayingOnHangUp = false;
					
						switch(connectionStatus){
							case CONNECTED:
								// Playback is resumed only if it is still paused, so a user who
								// started playback during the call is not paused by the toggle.
								if(LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PAUSED){
									togglePlayPause();
								}
								break;
							case CONNECTING:
								// While not connected, the action is saved in actionOnConnect to
								// be carried out after the connection finishes.
								actionOnConnect = intent.getAction();
								break;
							case NOT_CONNECTED:
								actionOnConnect = intent.getAction();
								useDatabaseId = Integer.MIN_VALUE;
								startConnectionProcessTo(name);
								break;
							default:
								break;
						}
					}
				}
			}else if(intent.getAction().equals(PAUSE_FROM_CALL) && !onCall){
				synchronized(this){
					onCall = true;
					resumePlayingOnHangUp = true;
					
					switch(connectionStatus){
						case CONNECTED:					
							if(LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PLAYING){
								togglePlayPause();
							}else{
								// If nothing was playing, the hang-up must not start playback the
								// user never had running.
								resumePlayingOnHangUp = false;
							}
							
							break;
						case CONNECTING:
							actionOnConnect = intent.getAction();
							break;
						case NOT_CONNECTED:
							actionOnConnect = intent.getAction();
							useDatabaseId = Integer.MIN_VALUE;
							startConnectionProcessTo(name);
							break;
						default:
							break;
					}
				}
			}else if(intent.getAction().equals(MOVE_BACK) && connectionStatus == ConnectionStatus.CONNECTED){
				if(LibraryInformation.getInstance().getPlayerSession().isSong()){
					moveBack();
				}else{
					moveBack30Seconds();
				}
			}else if(intent.getAction().equals(TOGGLE_PLAY_PAUSE) && connectionStatus == ConnectionStatus.CONNECTED){
				togglePlayPause();
			}else if(intent.getAction().equals(MOVE_NEXT) && connectionStatus == ConnectionStatus.CONNECTED){
				moveForward();
			}else if(intent.getAction().startsWith(RATE_SONG) && connectionStatus == ConnectionStatus.CONNECTED){
				int value = intent.getExtras().getInt(RATE_SONG_VALUE);
				
				// Connection status is checked again under the lock, because a disconnect may have
				// happened after the check outside it.
				synchronized(this){
					if(connectionStatus == ConnectionStatus.CONNECTED){
						setRating(LibraryInformation.getInstance().getPlayerSession().getItemId(), value);
					}
				}
			}else if(intent.getAction().equals(VOLUME_UP) && connectionStatus == ConnectionStatus.CONNECTED){
				setVolume(LibraryInformation.getInstance().getVolume() + 10, true);
			}else if(intent.getAction().equals(VOLUME_DOWN) && connectionStatus == ConnectionStatus.CONNECTED){
				setVolume(LibraryInformation.getInstance().getVolume() - 10, true);
			}else if(intent.getAction().equals(CLOSE_NOTIFICATION_BAR)){
                setShouldDisplayNotification(false);
                closeNotification();
				// With no home screen widget left, nothing shows the library state any longer, so
				// the connection is dropped in the background.
				if(!WidgetUpdater.getInstance().homeScreenWidgetsExists()){
                    NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND,
                            new DisconnectFromLibraryBody(true, true), true);
                }
			}else if(intent.getAction().equals(SCREEN_OFF_DISCONNECT)){
				synchronized(this){
					if(connectionStatus == ConnectionStatus.CONNECTED){
						handleScreenOffAction();
					}
				}
			}else if(intent.getExtras() != null && intent.getExtras().getBoolean(FROM_WIDGET, false)){
				WidgetUpdater.getInstance().updateHomeScreenWidgets();
			}
		}
		
			
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy(){	
		super.onDestroy();
		
		Log.e(TAG, "Destroying service!");
		// Disconnecting first cancels requests, the alarm and the timers before the listeners are
		// removed.
		disconnectFromLibrary(true);
		
		unregisterReceiver(screenReveiver);

		wifiConnectionHelper.stopMonitoring();
		sendAudioCaller.cancelCall();
		
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephoneManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		
		// The same array is used here as when the listener was added in onCreate.
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	private void disconnectFromLibrary(boolean closeLockscreen){
		Log.e(TAG, "Disconnecting from the library...");
		
		LibraryInformation.resetLibraryInformation();
		WidgetUpdater.getInstance().handleDisconnect(closeLockscreen);
		
		if(libraryComm != null){
			libraryComm.cancelAllRequests();
		}
		
		//Stop the alarm that disconnects when the screen is off
		if(screenOffDisconnectPendingIntent != null){
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(screenOffDisconnectPendingIntent);
		
			screenOffDisconnectPendingIntent = null;
		}
		
		//Stop the timer that's checking to see if the status for the library is updated
		if(retryUpldatePlayerStatusTimer != null){
			retryUpldatePlayerStatusTimer.cancel();
		}
		
		//Stop the retry timer so it doesn't go off while we're not looking
		if(connectionTimer != null){
			connectionTimer.cancel();
		}
		
		stopLibraryLocatorService();
		
		// The status is set only after every timer and the locator are stopped.
		connectionStatus = ConnectionStatus.NOT_CONNECTED;
		
		closeNotification();
	}

	/**
	 * The method that manages the connection to the new library
	 */
	private void startConnectionProcessTo(String nameOfLibrary){
		// Error -10 is sent both when there is no non-cellular connection and when the locator
		// times out. Error -11 means the name is not in the paired-library database.
		tryLocator = true;
		
		//Fail early if there is no non-cellular connection
		if(!NetworkIpHelper.hasNonCellConnection(this)){
			actionOnConnect = null;
			NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED,
					new ErrorCodeBody(-10, ""));
			disconnectFromLibrary(true);
		}else{
			// libraryName is set before the lookup because the lookup uses it.
			libraryName = nameOfLibrary;
			watchForAppInBackground = false;
			
			connectionStatus = ConnectionStatus.CONNECTING;
			LibraryInformation.resetLibraryInformation();
			
			PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
			dataSource.open();
			Library dbLibrary = dataSource.getLibrary(libraryName);
			dataSource.close();
			
			//Cannot find the library
			if(dbLibrary == null){
				NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, new ErrorCodeBody(-11, ""));
				disconnectFromLibrary(true);
			} else{
				libraryComm = new LibraryCommunicator(dbLibrary);
		
				LibraryInformation.getInstance().setLibrary(dbLibrary);
				WidgetUpdater.getInstance().handleConnecting();

				Log.i(TAG, "Using library url: " + libraryComm.getBaseUrl());
								
				getServiceInfo(false);
			}
		}
	}
	
	private void startLocatorProcess(){
		Intent locatorIntent = new Intent(this, LibraryLocatorService.class);
		startService(locatorIntent);
		
		// If the locator has not finished the connection within 15 seconds, the attempt is given
		// up.
		connectionTimer = new Timer();
		connectionTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				bailOutOfConnection();
			}
		}, 15000L);
	}
	
	/**
	 * Runs on the Timer thread, not on the main thread.
	 */
	private void bailOutOfConnection(){
		stopLibraryLocatorService();
		
		connectionStatus = ConnectionStatus.NOT_CONNECTED;
		cancelConnectionTimer();
		
		LibraryInformation.resetLibraryInformation();
		WidgetUpdater.getInstance().handleDisconnect(true);

		NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, 
				new ErrorCodeBody(-10, ""));
		disconnectFromLibrary(true);
	}
	
	private void stopLibraryLocatorService(){
		Intent intent = new Intent(this, LibraryLocatorService.class);
		stopService(intent);
	}
	
	private void cancelConnectionTimer(){
		if(connectionTimer != null){
			connectionTimer.cancel();
			connectionTimer = null;
		}
	}

	/**
	 * The located library must already exist in the paired database. Its stored pairing GUID is
	 * copied onto it before the update, so the update keeps it.
	 */
	private void finishConnectingToLibrary(Library library){
		stopLibraryLocatorService();
		cancelConnectionTimer();

		PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
		dataSource.open();
		Library dbLibrary = dataSource.getLibrary(library.getName());
		library.setPairingGuid(dbLibrary.getPairingGuid());
		dataSource.updateLibrary(library);
		dataSource.close();

		libraryComm = new LibraryCommunicator(library);

		LibraryInformation.getInstance().setLibrary(library);

		Log.i(TAG, "Using library url: " + libraryComm.getBaseUrl());

		getServiceInfo(true);
	}
	
	/**
	 * Example with session id 42: ("/items", "type=music") gives
	 * "/items?type=music&session-id=42", and ("/items", null) or ("/items", "") gives
	 * "/items?session-id=42".
	 */
	private String generateUrlWithSessionId(String path, String queryString){
		String result = path;
		String sessionInfo = "session-id=" + LibraryInformation.getInstance().getSessionId();
		
		//Append the query string (if any) before the session id
		if(queryString == null || queryString.equals("")){
			result += "?";
		}else{
			result += "?" + queryString + "&";
		}
		
		result += sessionInfo;
		
		return result;
	}
	
	public void startWatchingForAppInBackground(){
		// This lock is shared with updateNotification, so the notification is not started while it
		// is being closed or updated.
		synchronized(this){
			watchForAppInBackground = true;
			if(shouldDisplayNotification && isInBackground){
				startForeground(ID, buildNotification());
			}
		}
	}
	
	public ConnectionStatus getConnectionStatus(){
		return this.connectionStatus;
	}
	
	public void closeNotification(){
		// stopForeground removes a notification posted with startForeground, and cancel removes
		// one re-posted with notify. Clearing contentView makes the next display build it again.
		stopForeground(true);
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ID);
		notification = null;
		contentView = null;
	}
	
	public void incrementActiveAcitivies(){
		activeActivities++;
		
		// Only the first active activity cancels a pending move to the background.
		if(activeActivities == 1){
			if(this.moveToBackgroundTimer != null){
				moveToBackgroundTimer.cancel();
				moveToBackgroundTimer = null;
			}
			
			if(isInBackground){
				//Start a timer to see if our activities are in the foreground (which would be the reason why this is starting)
				moveToForegroundTimer = new Timer();
				// The move to the foreground is confirmed after 100 ms. It runs on the Timer
				// thread and hides the notification.
				moveToForegroundTimer.schedule(new TimerTask() {
						
					@Override
					public void run() {
						Log.d(TAG, "Application is now in foreground");

						WidgetUpdater.getInstance().moveToForeground();
						setInBackground(false);
                        setShouldDisplayNotification(false);
                        closeNotification();
					}
				}, 100);
			}
		}
	}
	
	private void updateNotification(){
		synchronized(this){
			if(connectionStatus == ConnectionStatus.CONNECTED && shouldDisplayNotification){
				// The notification appears only while connected, while a song is loaded and while
				// the app is in the background. Otherwise it is closed.
				if(LibraryInformation.getInstance().getPlayerSession().getSong() == null ||
						!isInBackground){
					closeNotification();
				}else{
					displayAndUpdateNotification();
				}
			}
		}
	}
	
	private void displayAndUpdateNotification(){
		// A null contentView means no notification is built yet, so it is started in the
		// foreground. Otherwise the existing views are updated and posted again under the same ID.
		if(contentView == null){
			startForeground(ID, buildNotification());
		}else{
			updateNotificationBar();
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(ID, notification);
		}
	}
}
