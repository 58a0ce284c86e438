/*
 * Connects the app to one paired remote media library over HTTP and controls it as a long-lived
 * Android service: connecting, logging in, browsing, searching, playback, volume and speakers.
 * Connecting is a chain of callbacks (server info, login, update, databases, playlists), after
 * which a self-repeating player-status poll keeps the shared LibraryInformation session current.
 * Every request goes through one LibraryCommunicator, and results reach callers only as
 * NotificationEmitter notifications. Screen, phone-call, Wi-Fi and activity-count events update a
 * few shared flags that decide when to disconnect, reconnect, or show the foreground media
 * notification.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.net.NetworkIpHelper;
import com.ixrelin.library.net.WebRequestException;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.threading.ThrottledCall;
import com.ixrelin.retune.NowPlayingViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.AudioBook;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.CueMediaOptions;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.GeniusMixPlaylist;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.data.LibraryRadioDatabase;
import com.ixrelin.retune.data.LibraryTunesRadioDatabase;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.data.RadioStation;
import com.ixrelin.retune.data.Rental;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.Speaker;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.data.UpNextSong;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.data.enums.ShuffleState;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryCommunicator.Handler;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.net.LibraryResponse.LibraryResponseObject;
import com.ixrelin.retune.net.enums.ErrorCodes;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.CueMediaNetworkErrorBody;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that keeps the app connected to a remote music library.
 * This service handles the connection and communication with the library.
 * Bound service that builds library requests and reports every result or failure through
 * NotificationEmitter instead of return values. Each fetch method returns as soon as the request
 * is sent.
 * Request URLs are formatted with Locale.ENGLISH, so the numbers built into them stay ASCII
 * digits whatever the device locale.
 * Lint's default-locale check is suppressed for the String.format calls that pass no Locale. Those
 * calls only fill %s with strings.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {

	/**
	 * Used for startForeground, NotificationManager.notify and NotificationManager.cancel alike.
	 * The first foreground notification and every later in-place update therefore replace one
	 * another instead of stacking, and closeNotification removes whichever one is showing.
	 */
	public final static int ID = 1;
	public final static String TAG = LibraryCommunicatorService.class.getSimpleName();

	/**
	 * The action strings below are matched in onStartCommand. Several are also written as bare
	 * literals elsewhere: in the notification buttons in buildNotification, the alarm intent in
	 * handleScreenOff, and the actionOnConnect comparisons in updatePlayerStatus. Changing a value
	 * here means changing those literals too, or those paths stop matching.
	 */
	public static final String SCREEN_OFF_DISCONNECT = "screenOffDisconnect";
	public static final String TOGGLE_PLAY_PAUSE = "togglePlayPause";
	public static final String MOVE_BACK = "moveBack";
	public static final String MOVE_NEXT = "moveNext";
	/**
	 * Works as a prefix. onStartCommand tests it with startsWith, so RATE_SONG_100 through
	 * RATE_SONG_20 all reach the same branch. That branch reads the rating from the
	 * RATE_SONG_VALUE int extra, not from the action name, so senders must set that extra.
	 */
	public static final String RATE_SONG = "rateSong";
	public static final String RATE_SONG_100 = "rateSong100";
	public static final String RATE_SONG_80 = "rateSong80";
	public static final String RATE_SONG_60 = "rateSong60";
	public static final String RATE_SONG_40 = "rateSong40";
	public static final String RATE_SONG_20 = "rateSong20";
	public static final String RATE_SONG_VALUE = "rateSongValue";
	public static final String VOLUME_UP = "volumeUp";
	public static final String VOLUME_DOWN = "volumeDown";
	/**
	 * Same literal as the broadcast action built in notifyOthersOfVolume. Receivers that listen
	 * for volume changes filter on this exact string.
	 */
	public static final String VOLUME_VALUE = "com.ixrelin.retune.intent.volume_changed";
	public static final String CLOSE_NOTIFICATION_BAR = "closeNotificationBar";
	public static final String PAUSE_FROM_CALL = "pauseFromCall";
	public static final String PLAY_FROM_HANG_UP = "playFromHangUp";
	/**
	 * Boolean extra checked only after every action branch has failed to match. Its only effect is
	 * to refresh the home-screen widgets.
	 */
	public static final String FROM_WIDGET = "fromWidget";
	/**
	 * Extra key whose presence means "start a connection to this library". onStartCommand checks
	 * it before looking at the intent action.
	 */
	public static final String NAME ="name";

	/**
	 * The same array subscribes the service in onCreate and unsubscribes it in onDestroy. A type
	 * added here is routed to handleNotification, which has a case for each of these five types.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.FOUND_LIBRARIES_CHANGED,
		NotificationType.DISCONNECT_FROM_LIBRARY,
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.THEME_UPDATED,
		NotificationType.SWITCH_DATABASES
	};

	
	/**
	 * Reports network changes back through wifiConnected and wifiDisconnected. Monitoring starts
	 * in onCreate and stops in onDestroy.
	 */
	private WifiConnectionHelper wifiConnectionHelper;
	/**
	 * Throttles the volume broadcast sent by notifyOthersOfVolume. It is built in onCreate with
	 * the value 1500, and its pending call is cancelled in onDestroy.
	 */
	private ThrottledCall sendAudioCaller;
	/**
	 * Holds the latest 5-second retry timer scheduled when a player-status poll fails.
	 * disconnectFromLibrary cancels it so the poll does not restart after a disconnect. Each
	 * failure replaces the reference with a new Timer.
	 */
	private Timer retryUpldatePlayerStatusTimer;
	/**
	 * Started with a 2-second delay when the last activity reports itself gone.
	 * incrementActiveAcitivies cancels it if an activity returns within that window.
	 */
	private Timer moveToBackgroundTimer;
	/**
	 * Started with a 100 ms delay when an activity appears while the service believes the app is
	 * in the background. decrementActiveActivies cancels it if the count drops back to zero first.
	 */
	private Timer moveToForegroundTimer;

    public boolean isInBackground() {
        return isInBackground;
    }

    /**
     * Besides setting the field, stores the flag under "isInBackground" in the default shared
     * preferences. apply() writes asynchronously. Timer threads call this as well as the UI.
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

    /**
     * Also stores the flag under "shouldDisplayNotification". onStartCommand reads that key back
     * when the system restarts the service with a null intent, so the choice survives the process
     * being killed.
     */
    public void setShouldDisplayNotification(boolean display){
        shouldDisplayNotification = display;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shouldDisplayNotification", display);
        editor.apply();
    }

	/**
	 * Name of the library being connected to. It is the lookup key for PairedLibraryDataSource and
	 * for the FOUND_LIBRARIES_CHANGED map. disconnectFromLibrary leaves it set, so
	 * rebuildConnection can reconnect to the same library later.
	 */
	private String libraryName = null;

	/**
	 * Moves NOT_CONNECTED to CONNECTING in startConnectionProcessTo. It becomes CONNECTED only
	 * when the playlists response arrives in getPlaylists, and returns to NOT_CONNECTED in
	 * disconnectFromLibrary and bailOutOfConnection. Most intent commands and timer callbacks
	 * check it before acting.
	 */
	private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
	private Timer connectionTimer = null;	//the amount of time to wait before we decide the connection failed
	/**
	 * The alarm that later delivers SCREEN_OFF_DISCONNECT. It is non-null only while such an alarm
	 * is set, and every place that cancels the alarm also nulls this field.
	 */
	private PendingIntent screenOffDisconnectPendingIntent;
	/**
	 * A new instance is created for each connection attempt, in startConnectionProcessTo and
	 * finishConnectingToLibrary. Every request method dereferences it, so none of them may run
	 * before a connection has been started. It is kept after a disconnect.
	 */
	private LibraryCommunicator libraryComm = null;
	/**
	 * Number of app activities currently registered through incrementActiveAcitivies and
	 * decrementActiveActivies, never below zero. Only the 0-to-1 and 1-to-0 transitions start the
	 * foreground and background timers.
	 */
	private int activeActivities = 0;
	private boolean isInBackground = false;
	/**
	 * Grants one fallback to the locator service per connection attempt. startConnectionProcessTo
	 * sets it, and getServiceInfo's error handler clears it the first time it starts the locator,
	 * so a second network failure fails the connection instead of starting the locator again.
	 */
	private boolean tryLocator = false;
	/**
	 * When true, every player-status response also fetches the volume. setAutoVolumeUpdate sets
	 * it.
	 */
	private boolean updateVolume = true;
	private boolean resumePlayingOnHangUp = false;	//set when playback was paused because of a phone call
	/**
	 * A call-related action ("pauseFromCall" or "playFromHangUp") recorded while the service was
	 * not yet connected. The first player-status response after connecting carries it out once and
	 * clears it. A failed early connection check also clears it.
	 */
	private String actionOnConnect = null;
	/**
	 * Seeded from PowerManager in onCreate and kept current by the screen broadcast receiver.
	 * togglePlayPause, updatePlayerStatus and wifiConnected read it to decide on screen-off
	 * disconnects and reconnects.
	 */
	private boolean screenOn = true;
	/**
	 * True from a PAUSE_FROM_CALL until the phone goes idle. A call usually rings and then goes
	 * off-hook, and this flag keeps the second event from pausing again.
	 */
	private boolean onCall = false;
	/**
	 * Starts at Integer.MIN_VALUE, is reset to it whenever a connection starts, and is set on
	 * SWITCH_DATABASES.
	 */
	private int useDatabaseId = Integer.MIN_VALUE;
	/**
	 * Whether the foreground media notification may be shown at all. The background timer sets it
	 * true, and the foreground timer and the notification's close button set it false.
	 */
	private boolean shouldDisplayNotification = false;
	/**
	 * Set by startWatchingForAppInBackground and cleared at the start of each connection attempt.
	 */
	private boolean watchForAppInBackground = false;

	/**
	 * contentView being non-null means a notification has already been built.
	 * displayAndUpdateNotification uses that to choose between startForeground with a new
	 * notification and an in-place update of this one.
	 */
	private Notification notification = null;
	private RemoteViews contentView = null;
	private RemoteViews bigContentView = null;

	// Search variables
	private Lock searchLock = new ReentrantLock();
	/**
	 * The text of the search in progress. Handlers compare their captured copy against it to drop
	 * responses from a search that was replaced or cancelled.
	 * Starts as an empty string rather than null, so the handlers' toString() comparison has a
	 * value to work on. It is read under searchLock in every search step and handler.
	 */
	private CharSequence currentSearchText = "";
	/**
	 * The request of whichever search step is in flight. Each step overwrites it, so
	 * cancelCurrentSearch always targets the latest step only. It is set to null when a response
	 * for the current text arrives.
	 */
	private LibraryRequest currentSearch = null;

	/**
	 * Outstanding lookup started by getNowPlayingArtistName. A newer lookup cancels the older one
	 * first, and both handler paths clear the field under the service monitor.
	 */
	private LibraryRequest playingArtistNameRequest = null;
	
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
	
	/**
	 * Acts only when the "pauseOnIncomingCalls" preference is on (default false) and
	 * "runInBackground" is on (default true). It does no playback work itself. It sends
	 * startService intents, so the pause and resume logic runs in onStartCommand under the service
	 * monitor.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LibraryCommunicatorService.this);
        	boolean pauseOnIncomingCalls = prefs.getBoolean("pauseOnIncomingCalls", false);

        	if(pauseOnIncomingCalls && prefs.getBoolean("runInBackground", true)){
        		switch(state){
        			case TelephonyManager.CALL_STATE_IDLE:
        				Intent intent = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
        				// onCall is cleared here, before the intent is delivered, so a later call
        				// can pause playback again. resumePlayingOnHangUp decides in
        				// onStartCommand whether playback actually resumes.
        				LibraryCommunicatorService.this.onCall = false;
        				intent.setAction(PLAY_FROM_HANG_UP);
        				startService(intent);
        				break;
        			case TelephonyManager.CALL_STATE_RINGING:
        			// Ringing and off-hook both send PAUSE_FROM_CALL. onStartCommand ignores the
        			// second one because onCall is already true by then.
        			case TelephonyManager.CALL_STATE_OFFHOOK:
        				Intent pauseIntent = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
        				pauseIntent.setAction(PAUSE_FROM_CALL);
        				startService(pauseIntent);
        		}
        	}
        }
    };
	
    /**
     * Lets clients bound in the same process call the public request methods directly on the
     * service instance.
     */
    public class LibraryCommunicatorServiceBinder extends Binder {
        public LibraryCommunicatorService getService() {
            return LibraryCommunicatorService.this;
        }
    }
	
	private IBinder binder = new LibraryCommunicatorServiceBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	/**
	 * Registers four listeners: the notification subscription, the screen receiver, Wi-Fi
	 * monitoring and the phone listener. onDestroy undoes each one.
	 */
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
		// Broadcasts only report later changes, so the current screen state is read once here.
		screenOn = pm.isScreenOn();
		
		wifiConnectionHelper = new WifiConnectionHelper(this, this);
		wifiConnectionHelper.startMonitoring();
		
		sendAudioCaller = new ThrottledCall(1500);
		
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Delivers call-state changes to phoneListener. onDestroy stops them by passing
		// LISTEN_NONE.
		telephoneManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Branch order matters. The NAME extra is checked first, then each action in turn, and only
	 * the first match runs. Most playback actions require CONNECTED and are silently dropped
	 * otherwise, while the call actions queue themselves and start a connection. Returning
	 * START_STICKY makes the system restart a killed service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		
		// A null intent means the system restarted the service after killing it. Any call state
		// from before is unknown, so both call flags are cleared.
		if(intent == null){
			onCall = false;
			resumePlayingOnHangUp = false;
			
			//Restarted without an intent: reconnect to the default library
			if(connectionStatus == ConnectionStatus.NOT_CONNECTED){
				Log.w(TAG, "Starting with no intent... will connect to default library");
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Reconnects to the library saved under the "defaultLibrary" preference, with the
				// display flag restored from what setShouldDisplayNotification persisted. The
				// service is marked as in the background because no activity started it.
				String name = sharedPrefs.getString("defaultLibrary", "");
				useDatabaseId = Integer.MIN_VALUE;
				shouldDisplayNotification = sharedPrefs.getBoolean("shouldDisplayNotification", shouldDisplayNotification);
                setInBackground(true);
				startConnectionProcessTo(name);
			}
		}else{
			String name = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultLibrary", "");
			
			// A connection is started only when nothing is connected. While CONNECTING, the
			// request is ignored and the running attempt continues.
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
								// Resumes only if the player is paused. togglePlayPause would
								// otherwise pause something the user had started during the call.
								if(LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PAUSED){
									togglePlayPause();
								}
								break;
							case CONNECTING:
								actionOnConnect = intent.getAction();
								break;
							// Not connected: the action is stored, the default library is
							// connected, and the first status response resumes playback.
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
					// Both flags are set before the player state is known. The CONNECTED case
					// clears resumePlayingOnHangUp again if nothing was playing, so hanging up
					// does not start playback the call did not stop.
					onCall = true;
					resumePlayingOnHangUp = true;
					
					switch(connectionStatus){
						case CONNECTED:					
							if(LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PLAYING){
								togglePlayPause();
							}else{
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
				// getExtras() must be non-null here, and a missing RATE_SONG_VALUE reads as 0.
				int value = intent.getExtras().getInt(RATE_SONG_VALUE);
				
				// CONNECTED is checked again inside the monitor before the session's current item
				// id is read and rated.
				synchronized(this){
					if(connectionStatus == ConnectionStatus.CONNECTED){
						setRating(LibraryInformation.getInstance().getPlayerSession().getItemId(), value);
					}
				}
			}else if(intent.getAction().equals(VOLUME_UP) && connectionStatus == ConnectionStatus.CONNECTED){
				// A fixed step of 10. setVolume clamps the result, so 95 becomes 105 and is then
				// sent as 100.
				setVolume(LibraryInformation.getInstance().getVolume() + 10, true);
			}else if(intent.getAction().equals(VOLUME_DOWN) && connectionStatus == ConnectionStatus.CONNECTED){
				// Clamped at the bottom as well: 5 becomes -5, which setVolume sends as 0.
				setVolume(LibraryInformation.getInstance().getVolume() - 10, true);
			}else if(intent.getAction().equals(CLOSE_NOTIFICATION_BAR)){
                // The user dismissed the notification. It stays hidden until the background timer
                // turns display back on.
                setShouldDisplayNotification(false);
                closeNotification();
				// With no home-screen widgets left to feed, the service asks for a background
				// disconnect. This service handles that notification itself in handleNotification.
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
	
	/**
	 * The disconnect runs first so in-flight requests are cancelled and the notification is
	 * removed before the listeners are released.
	 */
	@Override
	public void onDestroy(){	
		super.onDestroy();
		
		Log.e(TAG, "Destroying service!");
		disconnectFromLibrary(true);
		
		unregisterReceiver(screenReveiver);

		wifiConnectionHelper.stopMonitoring();
		sendAudioCaller.cancelCall();
		
		TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephoneManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	/**
	 * Resets shared state and cancels everything tied to the connection: requests, the screen-off
	 * alarm, the status retry timer, the locator timeout and the locator service. libraryComm and
	 * libraryName are kept so rebuildConnection can reconnect. closeLockscreen is passed through
	 * only to the widget updater.
	 */
	private void disconnectFromLibrary(boolean closeLockscreen){
		Log.e(TAG, "Disconnecting from the library...");
		
		LibraryInformation.resetLibraryInformation();
		WidgetUpdater.getInstance().handleDisconnect(closeLockscreen);
		
		if(libraryComm != null){
			// Cancels every request still in flight on the current communicator, including the
			// player-status poll, which otherwise reschedules itself.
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
			// The timer is cancelled but the reference is kept. Each status failure creates a
			// fresh Timer anyway.
			retryUpldatePlayerStatusTimer.cancel();
		}
		
		//Stop the retry timer so it doesn't go off while we're not looking
		if(connectionTimer != null){
			// Cancelled but not nulled here, unlike cancelConnectionTimer. startLocatorProcess
			// creates a new Timer when it needs one.
			connectionTimer.cancel();
		}
		
		stopLibraryLocatorService();
		
		// The status becomes NOT_CONNECTED only after the cleanup above, so handlers that check
		// for CONNECTED during the cleanup still see the old state.
		connectionStatus = ConnectionStatus.NOT_CONNECTED;
		
		closeNotification();
	}

	/**
	 * The method that manages the connection to the new library
	 */
	private void startConnectionProcessTo(String nameOfLibrary){
		// UNABLE_TO_FIND_LIBRARY is sent both when there is no non-cellular connection and when the
		// locator times out. UNABLE_TO_FIND_LIBRARY_IN_DB means the name is not in the paired-library
		// database.
		tryLocator = true;
		
		//Fail early if there is no non-cellular connection
		if(!NetworkIpHelper.hasNonCellConnection(this)){
			actionOnConnect = null;
			NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED,
					new ErrorCodeBody(ErrorCodes.UNABLE_TO_FIND_LIBRARY, ""));
			disconnectFromLibrary(true);
		}else{
			// The name is stored before the database lookup so later handlers and
			// FOUND_LIBRARIES_CHANGED can use it.
			libraryName = nameOfLibrary;
			watchForAppInBackground = false;
			
			// CONNECTING is set before any request goes out, so call intents that arrive now queue
			// their action instead of starting a second connection.
			connectionStatus = ConnectionStatus.CONNECTING;
			// Clears the session and databases of any earlier connection so nothing stale is shown
			// while this one builds up.
			LibraryInformation.resetLibraryInformation();
			
			PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
			dataSource.open();
			Library dbLibrary = dataSource.getLibrary(libraryName);
			dataSource.close();
			
			//Cannot find the library
			if(dbLibrary == null){
				NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, new ErrorCodeBody(ErrorCodes.UNABLE_TO_FIND_LIBRARY_IN_DB, ""));
				disconnectFromLibrary(true);
			} else{
				libraryComm = new LibraryCommunicator(dbLibrary);
		
				LibraryInformation.getInstance().setLibrary(dbLibrary);
				// Shows the connecting state on the widgets until the chain ends in CONNECTED or a
				// failure.
				WidgetUpdater.getInstance().handleConnecting();

				Log.i(TAG, "Using library url: " + libraryComm.getBaseUrl());
								
				// false marks this as a direct attempt at the stored address. A network error may
				// then fall back to the locator once, and login passes true so a 503 can also fall
				// back.
				getServiceInfo(false);
			}
		}
	}
	
	/**
	 * Starts LibraryLocatorService with a 15-second deadline. Success arrives as
	 * FOUND_LIBRARIES_CHANGED containing libraryName, which leads to finishConnectingToLibrary,
	 * which cancels the deadline. If no match arrives in time, bailOutOfConnection ends the
	 * attempt.
	 */
	private void startLocatorProcess(){
		Intent locatorIntent = new Intent(this, LibraryLocatorService.class);
		startService(locatorIntent);
		
		connectionTimer = new Timer();
		connectionTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				// Runs on the Timer thread, not the main thread.
				bailOutOfConnection();
			}
		}, 15000L);
	}
	
	/**
	 * Fails the attempt after a locator timeout. It stops the locator, clears the timer and shared
	 * state, reports UNABLE_TO_FIND_LIBRARY, then runs the full disconnect as well.
	 */
	private void bailOutOfConnection(){
		stopLibraryLocatorService();
		
		connectionStatus = ConnectionStatus.NOT_CONNECTED;
		cancelConnectionTimer();
		
		LibraryInformation.resetLibraryInformation();
		WidgetUpdater.getInstance().handleDisconnect(true);

		NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, 
				new ErrorCodeBody(ErrorCodes.UNABLE_TO_FIND_LIBRARY, ""));
		disconnectFromLibrary(true);
	}
	
	private void stopLibraryLocatorService(){
		Intent intent = new Intent(this, LibraryLocatorService.class);
		stopService(intent);
	}
	
	/**
	 * Cancels and nulls the timer, so running this twice, or after the timer has fired, is
	 * harmless.
	 */
	private void cancelConnectionTimer(){
		if(connectionTimer != null){
			connectionTimer.cancel();
			connectionTimer = null;
		}
	}

	/**
	 * Called when the locator has found the library. The found entry receives the pairing GUID
	 * from the stored entry of the same name, replaces that stored entry, and then becomes the
	 * base of a new communicator.
	 */
	private void finishConnectingToLibrary(Library library){
		stopLibraryLocatorService();
		cancelConnectionTimer();

		PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
		dataSource.open();
		// Requires a stored entry with the found library's name, because its GUID is read without
		// a null check.
		Library dbLibrary = dataSource.getLibrary(library.getName());
		// The login request sends this GUID, so it must be on the library object the communicator
		// is built from.
		library.setPairingGuid(dbLibrary.getPairingGuid());
		dataSource.updateLibrary(library);
		dataSource.close();

		libraryComm = new LibraryCommunicator(library);

		LibraryInformation.getInstance().setLibrary(library);

		Log.i(TAG, "Using library url: " + libraryComm.getBaseUrl());

		// true marks the locator route. Login passes false for retryIfPairedFalied, so a 503 after
		// a locator connection fails instead of starting the locator again.
		getServiceInfo(true);
	}
	
	/**
	 * Always adds the session id last. For example, path "/update" with an empty query gives
	 * "/update?session-id=S", and with query "a=1" gives "/update?a=1&session-id=S". The id is
	 * read from LibraryInformation at call time.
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
	
	/**
	 * Shows the foreground notification immediately if the app is already in the background and
	 * display is allowed. Otherwise the background timer shows it later.
	 */
	public void startWatchingForAppInBackground(){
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
	
	/**
	 * stopForeground(true) removes a foreground notification, and cancel(ID) also removes one
	 * posted with notify. Nulling contentView makes the next display build a new notification
	 * instead of updating a dismissed one.
	 */
	public void closeNotification(){
		stopForeground(true);
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ID);
		notification = null;
		contentView = null;
	}
	
	public void incrementActiveAcitivies(){
		activeActivities++;
		
		// Only the first visible activity matters. It cancels a pending background switch, and if
		// the service thinks it is in the background it schedules the foreground switch 100 ms
		// later.
		if(activeActivities == 1){
			if(this.moveToBackgroundTimer != null){
				moveToBackgroundTimer.cancel();
				moveToBackgroundTimer = null;
			}
			
			if(isInBackground){
				//Start a timer to see if our activities are in the foreground (which would be the reason why this is starting)
				moveToForegroundTimer = new Timer();
				moveToForegroundTimer.schedule(new TimerTask() {
						
					@Override
					public void run() {
						Log.d(TAG, "Application is now in foreground");

						WidgetUpdater.getInstance().moveToForeground();
						setInBackground(false);
                        setShouldDisplayNotification(false);
                        // Back in the foreground: the background flag and the display flag are
                        // cleared and persisted, and the media notification is removed.
                        closeNotification();
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Synchronized because togglePlayPause, the status poll handler and the artwork thread all
	 * call it. Nothing changes unless the service is connected and display is allowed.
	 */
	private void updateNotification(){
		synchronized(this){
			if(connectionStatus == ConnectionStatus.CONNECTED && shouldDisplayNotification){
				// Closes the notification when no song is loaded or the app is in the foreground,
				// so it only appears while backgrounded with something loaded.
				if(LibraryInformation.getInstance().getPlayerSession().getSong() == null ||
						!isInBackground){
					closeNotification();
				}else{
					displayAndUpdateNotification();
				}
			}
		}
	}
	
	/**
	 * Only called from updateNotification, inside its monitor. The first call builds the
	 * notification and makes the service foreground. Later calls refresh the existing views and
	 * post them again under the same ID.
	 */
	private void displayAndUpdateNotification(){
		if(contentView == null){
			startForeground(ID, buildNotification());
		}else{
			updateNotificationBar();
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(ID, notification);
		}
	}

	/**
	 * Builds both view sets again, wires their buttons, and stores the result in the notification,
	 * contentView and bigContentView fields. If building throws, the exception is logged and
	 * whatever the notification field held before is returned.
	 */
	private Notification buildNotification() {
		
        Intent resultIntent = new Intent(this, NowPlayingViewActivity.class);
        resultIntent.setFlags(0x20000000 | 0x04000000);

        // FLAG_UPDATE_CURRENT lets a rebuild reuse an existing PendingIntent for the same intent
        // with its extras refreshed.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        
        // Two layouts are kept: a compact one and an expanded one. Every update is applied to
        // both.
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        bigContentView = new RemoteViews(getPackageName(), R.layout.custom_big_notification);
        
        // Images and text are filled in before the buttons are wired. updateNotificationBar needs
        // both view fields to be non-null.
        updateNotificationBar();
        
		Intent backwardService = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
		// This literal must equal MOVE_BACK for onStartCommand to match the tap.
		backwardService.setAction("moveBack");
		// All four button PendingIntents use request code 0. They stay distinct because their
		// intents differ by action, which is part of PendingIntent identity.
		PendingIntent backwardPendingIntent = PendingIntent.getService(LibraryCommunicatorService.this, 0, backwardService, 0);

		contentView.setOnClickPendingIntent(R.id.btn_back, backwardPendingIntent);
		bigContentView.setOnClickPendingIntent(R.id.btn_back, backwardPendingIntent);
		
		Intent pauseService = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
		pauseService.setAction("togglePlayPause");
		PendingIntent pausePendingIntent = PendingIntent.getService(LibraryCommunicatorService.this, 0, pauseService, 0);
		
		contentView.setOnClickPendingIntent(R.id.btn_playpause, pausePendingIntent);
		bigContentView.setOnClickPendingIntent(R.id.btn_playpause, pausePendingIntent);	
		
		Intent nextService = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
		nextService.setAction("moveNext");
		PendingIntent nextPendingIntent = PendingIntent.getService(LibraryCommunicatorService.this, 0, nextService, 0);
		
		contentView.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
		bigContentView.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);	

		Intent closeService = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
		closeService.setAction("closeNotificationBar");
		PendingIntent closePendingIntent = PendingIntent.getService(LibraryCommunicatorService.this, 0, closeService, 0);
		
		contentView.setOnClickPendingIntent(R.id.btn_close, closePendingIntent);
		bigContentView.setOnClickPendingIntent(R.id.btn_close, closePendingIntent);
        
        Notification.Builder builder = new Notification.Builder(this);
        
        builder.setContentIntent(pending);
        builder.setContent(contentView);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.miniicon);
        builder.setWhen(System.currentTimeMillis());
        // false means each post of this notification may alert again. The builder itself does not
        // stop repeated alerts.
        builder.setOnlyAlertOnce(false);
		
		// build() and bigContentView are looked up by reflection since they are missing on older platforms
		try {
			Method buildMethod = null;
			try {
				// A missing build() is logged, and the older getNotification() call is used
				// instead.
				buildMethod = builder.getClass().getMethod("build");
			} catch (NoSuchMethodException ex) {
				Log.e(TAG, "Unable to build notification... No such method...");
			}
			
			if (buildMethod != null) {
				notification = (Notification) buildMethod.invoke(builder);
				try {
					// bigContentView is set through reflection on the public field. If the field
					// is absent, the loop ends without setting it and the compact view alone is
					// used.
					Field[] fields = notification.getClass().getFields();
					for (Field f : fields) {
						if (f.getName().equals("bigContentView")) {
							f.set(notification, bigContentView);
							break;
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Unable to set big content view on notification: " + ex.getMessage());
				}
			} else {
				notification = builder.getNotification();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to build notification... Exception thrown: " + ex.getMessage());
		}
        return notification;
	}
	
	/**
	 * Expects contentView and bigContentView to be non-null, so it runs only after
	 * buildNotification has created them. It reads the shared player session directly.
	 */
	private void updateNotificationBar() {
		PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
		
		// The compact view gets the small artwork and the expanded view the medium one. Until the
		// artwork is loaded, placeholder images are used.
		if (session.isArtworkLoaded()) {
			contentView.setImageViewBitmap(R.id.image, session.getAlbumArtwork());
			bigContentView.setImageViewBitmap(R.id.image, session.getMediumAlbumArtwork());
		} else {
			contentView.setImageViewResource(R.id.image, R.drawable.bg_empty_albums_small);
			bigContentView.setImageViewResource(R.id.image, R.drawable.bg_empty_albums_notification_medium);
		}
		
		// The button shows the action a tap performs: the pause icon while playing, the play icon
		// otherwise.
		if (session.getPlayerStatus() == PlayerState.PLAYING) {
			contentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_pause_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_pause_music_widget_holo);
		} else {
			contentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_play_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_play_music_widget_holo);
		}
		
		// Views are reused across updates and keep earlier changes, so the back button is
		// re-enabled first. Otherwise a disable from a previous radio item would stay.
		contentView.setBoolean(R.id.btn_back, "setEnabled", true);
		bigContentView.setBoolean(R.id.btn_back, "setEnabled", true);
		// Songs get a rewind icon, which is greyed and disabled while a TunesRadio station plays.
		// Other media get the video back icon, which maps to the 30-second seek.
		if (session.isSong()) {
			contentView.setImageViewResource(R.id.btn_back, R.drawable.ic_rewind_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_back, R.drawable.ic_rewind_music_widget_holo);
			if (session.isPlayingTunesRadioStation()) {
				contentView.setImageViewResource(R.id.btn_back, R.drawable.ic_rewind_music_widget_holo_disabled);
				bigContentView.setImageViewResource(R.id.btn_back, R.drawable.ic_rewind_music_widget_holo_disabled);
				contentView.setBoolean(R.id.btn_back, "setEnabled", false);
				bigContentView.setBoolean(R.id.btn_back, "setEnabled", false);
			}
		} else {
			contentView.setImageViewResource(R.id.btn_back, R.drawable.ic_video_back_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_back, R.drawable.ic_video_back_music_widget_holo);
		}
			
		contentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo);
		bigContentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo);
		contentView.setBoolean(R.id.btn_next, "setEnabled", true);
		bigContentView.setBoolean(R.id.btn_next, "setEnabled", true);
		
		// Next is disabled on a TunesRadio station when one skip or fewer is left. For example, 2
		// skips left keeps it enabled, while 1 or 0 disables it.
		if (session.isPlayingTunesRadioStation() && session.getRadioSkipsLefts() <= 1) {
			contentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo_disabled);
			bigContentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo_disabled);
			contentView.setBoolean(R.id.btn_next, "setEnabled", false);
			bigContentView.setBoolean(R.id.btn_next, "setEnabled", false);
		}
		
		contentView.setTextViewText(R.id.title, session.getSong());
		bigContentView.setTextViewText(R.id.title, session.getSong());
		
		// The compact layout has one text line, so it shows the artist or, when that is null, the
		// album. The expanded layout shows both.
		contentView.setTextViewText(R.id.text, session.getArtist() != null ? session.getArtist() : session.getAlbum());
		bigContentView.setTextViewText(R.id.artist, session.getArtist());
		bigContentView.setTextViewText(R.id.album, session.getAlbum());
	}

	/**
	 * Forces the count to zero without starting or cancelling any timer.
	 */
	public void resetActiveActivities() {
		activeActivities = 0;
	}
	
	public void decrementActiveActivies() {
		activeActivities--;
		// Extra decrements clamp at zero instead of going negative, so a later increment still
		// counts as the first activity.
		if (activeActivities < 0) {
			activeActivities = 0;
		}
		
		// The last activity is gone. A pending foreground switch is cancelled, and the background
		// switch is scheduled 2 seconds later, only if the app was in the foreground.
		if (activeActivities == 0) {
			if (moveToForegroundTimer != null) {
				moveToForegroundTimer.cancel();
				moveToForegroundTimer = null;
			}
			
			if (!isInBackground) {
				moveToBackgroundTimer = new Timer();
				moveToBackgroundTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.d(TAG, "Application is now in background");
						setInBackground(true);
						setShouldDisplayNotification(true);
						synchronized (LibraryCommunicatorService.this) {
							if (connectionStatus == ConnectionStatus.CONNECTED && shouldDisplayNotification) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LibraryCommunicatorService.this);
								// "runInBackground" defaults to true. When it is on, the widgets
								// switch to background mode and the foreground notification is
								// shown if a song is loaded.
								boolean backgroundEnabled = prefs.getBoolean("runInBackground", true);
								if (backgroundEnabled) {
									WidgetUpdater.getInstance().moveToBackground();
									
									// The foreground notification (ID) is only shown when a song
									// is loaded; otherwise the notification is closed.
									if (LibraryInformation.getInstance().getPlayerSession().getSong() != null && isInBackground) {
										startForeground(ID, buildNotification());
									} else {
										closeNotification();
									}
								} else {
									// Background running is turned off, so leaving the app
									// disconnects it and stops this service.
									NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, 
											new DisconnectFromLibraryBody(true, true), true);
									LibraryCommunicatorService.this.stopSelf();
								}
							}
						}
					}
					
				}, 2000L);
			}
		}
	}
	
	/**
	 * First step of the connection chain, with no session yet. On success it updates the library
	 * name, decides on up next and play queue support, and continues to performLogin. Its error
	 * handler is where a direct attempt falls back to the locator.
	 */
	public void getServiceInfo(boolean usedLocator) {
		Log.i(TAG, "Retrieving server information");
		libraryComm.send("/server-info", new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Got a response for server info.  Just ignoreing it as we do not do anything with it right now");
				PairedLibraryDataSource datasource = new PairedLibraryDataSource(LibraryCommunicatorService.this);
				datasource.open();
				
				// The paired entry is read again by name because it supplies the stored display
				// name that may need replacing.
				Library library = datasource.getLibrary(libraryName);
				
				String retrievedLibraryName = response.getString("minm"); 
				boolean possibleLibraryMisMatch = false;
				
				// If the stored name equals the app's "unknown" string, the server's name replaces
				// it in the shared library object and in the database. SERVER_INFO_FINISHED is
				// sent only in that case.
				if (library.getLibraryName().equals(getString(R.string.unknown))) {
					LibraryInformation.getInstance().getLibrary().setLibraryName(retrievedLibraryName);
					
					library.setLibraryName(retrievedLibraryName);
					datasource.updateLibrary(library);
					
					NotificationEmitter.getInstance().emitNotification(NotificationType.SERVER_INFO_FINISHED, library);
				}
				
				if (!usedLocator) {
					// A direct attempt (usedLocator false) lets login retry through the locator
					// after a 503. A locator attempt does not.
					possibleLibraryMisMatch = true;
				}
				
				//Determine if it is itunes 11 and set the up next feature accordingly
				int version = response.getInt("mpro");
				// Up next is on only above 131080. For example, 131081 enables it, while 131080
				// and below do not.
				boolean isItunes11 = version > 131080;
				LibraryInformation.getInstance().setUpNext(isItunes11);

				//Determine if the play queue is supported based on response
				boolean supportsPlayQueue = false;
				// The play queue needs ceVO and msal both present and equal to 1, and a version
				// below 131080. A version of exactly 131080 therefore gets neither up next nor the
				// play queue.
				if (response.getItem("ceVO") != null && response.getItem("msal") != null && version < 131080) {
					supportsPlayQueue = (response.getInt("ceVO") == 1 && response.getInt("msal") == 1 && !isItunes11);
				}

				LibraryInformation.getInstance().setPlayQueue(supportsPlayQueue);
				LibraryInformation.getInstance().setEditablePlayQueue(supportsPlayQueue);

				datasource.close();
				performLogin(possibleLibraryMisMatch);
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while retrieving server info");
				// A connection failure allows one locator attempt. tryLocator is cleared first, so
				// a second one disconnects instead of looping.
				if (errorCode == WebRequestException.IO_ERROR) {
					if (tryLocator) {
						tryLocator = false;
						startLocatorProcess();
					} else {
						NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, new ErrorCodeBody(ErrorCodes.UNABLE_TO_FIND_LIBRARY, ""));
						disconnectFromLibrary(true);
					}
				} else {
					// Any error other than IO_ERROR is reported as GET_SERVER_INFO_FAILED and
					// stops the service, with no retry.
					NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SERVER_INFO_FAILED, new ErrorCodeBody(errorCode, ""));
					LibraryCommunicatorService.this.stopSelf();
				}
			}

		});
		
	}
	
	/**
	 * Logs in with the stored pairing GUID, formatted as "0x" followed by its text. The mlid value
	 * in the response becomes the session id that every later URL carries. A 503 with
	 * retryIfPairedFalied true goes to the locator, and any other failure stops the service.
	 */
	public void performLogin(final boolean retryIfPairedFalied) {
		String guid = libraryComm.getLibrary().getPairingGuid();
		String url = String.format(Locale.ENGLISH, "/login?pairing-guid=0x%s", guid);
		
		Log.i(TAG, "Logging into library");
		libraryComm.send(url, new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Login worked... Now we need to get our session");
				String sessionId = response.getString("mlid");
				LibraryInformation.getInstance().setSessionId(sessionId);
				updateLibrary();
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while logging in");
				if (errorCode == 503 && retryIfPairedFalied) {
					startLocatorProcess();
				} else {
					NotificationEmitter.getInstance().emitNotification(NotificationType.LOGIN_FAILED, new ErrorCodeBody(errorCode, ""));
					LibraryCommunicatorService.this.stopSelf();
				}
			}

		});
	}
	
	/**
	 * Third step. The session id is now set, so the URL carries it. Success moves on to
	 * getDatabases. Failure is reported as LOGIN_FAILED and stops the service.
	 */
	public void updateLibrary() {
		String url = generateUrlWithSessionId("/update", "");
		
		Log.i(TAG, "Updating library");
		libraryComm.send(url, new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Performed the library update");
				getDatabases();
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while updating our library");
				NotificationEmitter.getInstance().emitNotification(NotificationType.LOGIN_FAILED, new ErrorCodeBody(errorCode, ""));
				LibraryCommunicatorService.this.stopSelf();
			}

		});
	}
	
	public void getDatabases() {
		String url = generateUrlWithSessionId("/databases", "");
		
		Log.i(TAG, "Retrieving databases");
		libraryComm.send(url, new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Performed the library update");
				// The mlit list replaces the known databases only when it is non-empty. An empty
				// list keeps whatever LibraryInformation already holds.
				List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");
				
				if (objects.size() > 0) {
					LibraryInformation.getInstance().setDatabases(objects);
				}
				
				PairedLibraryDataSource datasource = new PairedLibraryDataSource(LibraryCommunicatorService.this);
				datasource.open();
				Library dbLibrary = datasource.getLibrary(libraryName);
				
				// This local variable hides the field of the same name and holds the database id
				// saved for this library. 0 means none is saved. A saved id is selected only if
				// that database still exists.
				int useDatabaseId = dbLibrary.getUseDatabaseId();
				if (useDatabaseId != 0 && LibraryInformation.getInstance().getDatabase(useDatabaseId) != null) {
					LibraryInformation.getInstance().setCurrentDatabase(LibraryInformation.getInstance().getDatabase(useDatabaseId));
				}
				// Whichever database ended up current is written back, so the next connection
				// starts from the same choice.
				dbLibrary.setUseDatabaseId(LibraryInformation.getInstance().getCurrentDatabase().getId());
				datasource.updateLibrary(dbLibrary);
				datasource.close();

				// false means a failure on a non-local database falls back to the local one
				// instead of only being reported.
				getPlaylists(false);
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while retrieving databases");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_DATABASES_FAILED, new ErrorCodeBody(errorCode, ""));
				LibraryCommunicatorService.this.stopSelf();
			}

		});
	}
	
	/**
	 * Last step of the connection chain, also reused later. onlyGiveFailureOnNonLocal true reports
	 * a failure on a non-local database without falling back. On success it marks the service
	 * CONNECTED and starts the status poll and the bulk fetches.
	 */
	public void getPlaylists(final boolean onlyGiveFailureOnNonLocal) {
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers", LibraryInformation.getInstance().getCurrentDatabase().getId());
		
		String meta = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist,com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid,dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
		url = generateUrlWithSessionId(url, meta);
		
		Log.i(TAG, "Retrieving all local playlists");
		libraryComm.send(url, new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
				List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");	
				database.setPlaylists(objects);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FINISHED, database.getPlaylists());
				
				// The only place the status becomes CONNECTED. It is set before the notifications
				// so any listener that issues requests in response already sees CONNECTED.
				connectionStatus = ConnectionStatus.CONNECTED;
				NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FINISHED, null, true);

				// Starts the self-repeating status poll. There is one poll per connection, since
				// each response schedules the next.
				updatePlayerStatus();
				
				getAllArtists();
				
				getAllAlbums();
				
				// Series, podcast, course and audiobook lists are fetched only when the matching
				// special playlist exists. The other getAll methods read that playlist's id
				// without a null check.
				if (database.getSpecialPlaylist(PlaylistSpecialType.TV_SHOWS) != null) {
					getAllSeries();
				}
				
				if (database.getSpecialPlaylist(PlaylistSpecialType.PODCASTS) != null) {
					getAllPodcastSeries();
				}
				
				if (database.getSpecialPlaylist(PlaylistSpecialType.ITUNES_U) != null) {
					getAllCourses();
				}
				
				if (database.getSpecialPlaylist(PlaylistSpecialType.BOOKS) != null) {
					getAllAudioBookAlbums();
				}
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while retrieving playlists");
				// A failure on a non-local database clears the saved choice (id 0). It then either
				// reports the failure or switches to the local database and tries again.
				if (LibraryInformation.getInstance().getCurrentDatabase() != LibraryInformation.getInstance().getLocalDatabase()) {
					PairedLibraryDataSource datasource = new PairedLibraryDataSource(LibraryCommunicatorService.this);
					datasource.open();
					Library dbLibrary = datasource.getLibrary(libraryName);
					dbLibrary.setUseDatabaseId(0);
					datasource.updateLibrary(dbLibrary);	
					datasource.close();
					
					if (onlyGiveFailureOnNonLocal) {
						NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FAILED, new ErrorCodeBody(errorCode, ""));
					} else {
						// The retry passes false, so if the local database also fails, the else
						// branch reports GET_PLAYLISTS_FAILED and stops the service. The two
						// cannot loop.
						LibraryInformation.getInstance().setCurrentDatabase(LibraryInformation.getInstance().getLocalDatabase());
						getPlaylists(false);
					}
				} else {
					NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FAILED, new ErrorCodeBody(errorCode, ""));
					LibraryCommunicatorService.this.stopSelf();
				}
			}

		});
	}

	public void getSongsForPlaylist(Playlist playlist) {
		getSongsForPlaylist(playlist, false);
	}

	/**
	 * With retry true, the first response is thrown away and the same request is sent again after
	 * 1 second with retry false, only if still CONNECTED. Callers then receive only the second
	 * result. Errors are reported and never retried.
	 */
	public void getSongsForPlaylist(final Playlist playlist, final boolean retry) {
		LibraryDatabase currentDatabase = LibraryInformation.getInstance().getCurrentDatabase();
    	String path = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", currentDatabase.getId(), playlist.getId());
    	String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid,com.apple.itunes.has-video,com.apple.itunes.can-be-genius-seed";
    	String sort = RetunePreferencesData.getPlaylistSortyBy(this).getSort();
    	// A sort is requested only when up next is supported, and it is recorded on the playlist
    	// so the cached songs match it.
    	if (LibraryInformation.getInstance().hasUpNext()) {
    		query += "&sort=" + sort;
    		playlist.setSorting(sort);
    	}
    	String url = generateUrlWithSessionId(path, query);
		Log.i(TAG, "Retrieving songs for playlist: " + playlist.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved songs for playlist: " + playlist.getName());
				List<LibraryResponseObject> songsList = response.getList("mlit");
				
				if (retry) {
					Timer timer = new Timer();
					
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
			        		synchronized (LibraryCommunicatorService.this) {
			    				if (connectionStatus == ConnectionStatus.CONNECTED) {
			    					getSongsForPlaylist(playlist, false);
			    				}			        			
			        		}
						}
					};
					
					// A new Timer is created for each retry, with a delay of 1 × 1000 ms.
					timer.schedule(task, 1 * 1000);
				}
				else {
					playlist.setSongs(songsList);
					NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_PLAYLIST_FINISHED, playlist);
				}
			}
			
			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve songs for playlist: " + playlist.getName());
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_PLAYLIST_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for playlist"));
			}
		});	
	}
    
    /**
     * A long-poll loop: each response updates the shared session, notifies listeners and widgets,
     * then calls this method again. A 403 means the session was lost and rebuilds the connection.
     * Other errors retry after 5 seconds. The loop runs only while CONNECTED, and disconnecting
     * cancels the outstanding request.
     */
    public void updatePlayerStatus() {
    	if (connectionStatus == ConnectionStatus.CONNECTED) {
        	final PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
        	
        	String path = "/ctrl-int/1/playstatusupdate";
        	// Sends the revision number the session last stored, for example "revision-number=42",
        	// so each call passes on what the previous response recorded.
        	String query = String.format(Locale.ENGLISH, "revision-number=%d", session.getRevisionNumber());
        	String url = generateUrlWithSessionId(path, query);
    		Log.i(TAG, "Updating player status.");
    		libraryComm.send(url, true, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				LibraryResponseObject responseObject = (LibraryResponseObject) response.getItem("cmst");
    				// A PLAYING status without a canp value is treated as error -3. That goes to
    				// the 5-second retry path below, not the 403 path.
    				if (responseObject.getInt("caps") == PlayerState.PLAYING && responseObject.getByteArray("canp") == null) {
    					handleError(-3);
    				}
    				else {
        				synchronized (LibraryCommunicatorService.this) {
    	    				// updateSession reports whether the now-playing status changed. Artist
    	    				// lookup, rating and artwork fetches, and the up next refresh run only
    	    				// when it did.
    	    				boolean realtimeStatusChanged = session.updateSession(responseObject);
    	        			
    	    				// Listeners receive this snapshot, so their copy stays fixed while the
    	    				// shared session keeps changing.
    	    				final PlayerSession clone = session.clone();
    	    				if (realtimeStatusChanged && (session.getMediaKind() == 1 && (clone.getArtist() != null && !clone.getArtist().equals("")))) {
    	    					getNowPlayingArtistName(clone);    					
    	    				}
        	        		
        	        		// A call action queued before the connection was made is carried out
        	        		// once here, using the first real player state, and then cleared.
        	        		if (actionOnConnect != null) {
        	        			if (actionOnConnect.equals("pauseFromCall")) {
            	        			if (clone.getPlayerStatus() == PlayerState.PLAYING) {
        	        					togglePlayPause();
        	        				}
            	        			else {
            	        				// Nothing was playing when the call came in, so hanging up
            	        				// must not resume. If the service woke in the background
            	        				// with the screen off, the screen-off disconnect alarm is
            	        				// armed again.
            	        				resumePlayingOnHangUp = false; 
        	        					if (isInBackground && !screenOn) {
                	        				handleScreenOff();
                	        			}
            	        			}
        	        			}
        	        			else if (actionOnConnect.equals("playFromHangUp")) {
            	        			if (clone.getPlayerStatus() == PlayerState.PAUSED) {
        	        					togglePlayPause();
        	        				}
        	        			}
        	        			actionOnConnect = null;
        	        		}
        	        		
        	        		NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, clone);
        	        		WidgetUpdater.getInstance().handleUpdate(clone);
        	        		
        	        		if (updateVolume) {
        	        			getVolume(false);
        	        		}
        	        		// A rating is fetched only for a new item that can be rated. Passing
        	        		// true writes it back into the shared session.
        	        		if (clone.canRateItem() && realtimeStatusChanged) {
        	        			getRating(clone.getItemId(), true);
        	        		}
        	        		updateNotification();
        	        		
        	        		if (realtimeStatusChanged) {
        	        			updateNowPlayingArtwork();
        	        			getUpNextSongs();
        	        		}
        				}
    	    			// The next poll is sent after the monitor is released, so the new request
    	    			// is not issued while holding it.
    	    			updatePlayerStatus();
    				}    				
    			}
				
				@Override
				public void handleError(int errorCode) {
					if (errorCode == 403) {
						Log.e(TAG, "Error while updating player status.... We have lost our login session.  Will need to reconnect.");
						// The UI is told differently depending on where the app is: a background
						// disconnect or a connection rebuild. The service rebuilds the connection
						// in both cases.
						if (isInBackground) {
		                	Log.e(TAG, "Disconnecting in background from bad update.");
							NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false), true);
		                }
		                else {
		                	Log.e(TAG, "rebuilding connection from bad update.");
		                	NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);
		                }
						rebuildConnection();
					}
					else {
						Log.w(TAG, "Error while updating player status.... Will retry if 5 seconds if possible.  Error code: " + errorCode);

						// The reference is kept so disconnectFromLibrary can cancel a retry that
						// has not yet run.
						retryUpldatePlayerStatusTimer = new Timer();
						retryUpldatePlayerStatusTimer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								updatePlayerStatus();
							}
						}, 5 * 1000);
					}
				}
			});	
    	}
    }
    
    /**
     * Looks up the now-playing artist among music songs (media kinds 1 and 32) by artist or
     * album-artist name, to find the album artist behind it. It runs only for media kind 1 with a
     * non-empty artist, and any earlier lookup still in flight is cancelled first.
     */
    public void getNowPlayingArtistName(final PlayerSession clone) {
    	synchronized(this) {
    		if (playingArtistNameRequest != null) {
    			playingArtistNameRequest.cancel();
    			playingArtistNameRequest = null;
    		}
    		if (clone.getMediaKind() == 1 && (clone.getArtist() != null && !"".equals(clone.getArtist()))) {
        		LibraryDatabase currentDatabase = LibraryInformation.getInstance().getCurrentDatabase();
            	String path = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", currentDatabase.getId(), currentDatabase.getMusicLibraryPlaylist().getId());
            	String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid&type=music&sort=album&include-sort-headers=1&";
            	// Both names are URL-encoded and combined in one query. For example, artist "A"
            	// matches songs whose artist or album artist is "A".
            	query += "query=(('daap.songartist:" + UrlHelper.encodeUrl(clone.getArtist()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(clone.getArtist()) + "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
            	String url = generateUrlWithSessionId(path, query);
    			Log.i(TAG, "Retrieving songs for artist: " + clone.getArtist() + " to determine the playing artist");
    			playingArtistNameRequest = libraryComm.send(url, new Handler() {
    				@Override
    				public void handleResponse(LibraryResponse response) {
    					synchronized (LibraryCommunicatorService.this) {
    						playingArtistNameRequest = null;
        					Log.i(TAG, "Retrieved songs for artist: " + clone.getArtist());
        					List<LibraryResponseObject> songItems = response.getList(new String[] { "apso", "mlcl", "mlit"});
        					
        					for (LibraryResponseObject item : songItems) {
        						String artist = item.getString("asar");
        						String albumArtist = item.getString("asaa");
        						
        						// The first song whose artist exactly equals the playing artist
        						// decides. A non-empty album artist then becomes the session's
        						// real artist name, and the loop stops at that match.
        						if (clone.getArtist().equals(artist)) {
        							PlayerSession sharedSession = LibraryInformation.getInstance().getPlayerSession();
        							if (albumArtist != null && !albumArtist.equals("")) {
        								sharedSession.setRealArtistName(albumArtist);
        							}
        							// Sent even when the album artist is empty and nothing was
        							// changed, so listeners always get a result for a match.
        							NotificationEmitter.getInstance().emitNotification(NotificationType.NOW_PLAYING_ARTIST_UPDATED, sharedSession.clone());
        							break;
        						}
        					}
    					}
    				}
    				
    				@Override
    				public void handleError(int errorCode) {
    					synchronized (LibraryCommunicatorService.this) {
    						playingArtistNameRequest = null;
    					}
    				}
    			});
        	}
    	}
    	
    }
    
    /**
     * The mode text goes into the query unencoded. On success, up next is fetched again so lists
     * reflect the cleared queue.
     */
    public void clearUpMusic(String mode) {
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = "command=clear&mode=" + mode;
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "Clearing up next music with mode: " + mode);
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_UP_NEXT_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_UP_NEXT_FAILED, new ErrorCodeBody(errorCode, "Failed to clear up next music"));
			}
		});
    }
    
    /**
     * Clears the play queue used without up next. On success getUpNextSongs refreshes the lists,
     * which takes its play-queue branch.
     */
    public void clearPlayQueue() {
    	String path = "/ctrl-int/1/cue";
    	String query = "command=clear";
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "Clearing up play queue");
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_PLAY_QUEUE_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_PLAY_QUEUE_FAILED, new ErrorCodeBody(errorCode, "Failed to clear play queue."));
			}
		});
    }
    
    /**
     * With up next, fetches the history (span -50) and the upcoming list (span 50) as two parallel
     * requests, only while CONNECTED. Without up next but with a play queue, fetches the queued
     * songs instead. With neither, it does nothing.
     */
    public void getUpNextSongs() {
    	if (LibraryInformation.getInstance().hasUpNext()) {
        	synchronized (LibraryCommunicatorService.this) {
    	    	if (connectionStatus == ConnectionStatus.CONNECTED) {
    	    		getUpNextHistorySongs();
    	    		String path = "/ctrl-int/1/playqueue-contents";
    	    		String query = "span=50";
    	    		String url = generateUrlWithSessionId(path, query);
    	    		
    	    		Log.i(TAG, "Retrieving up coming songs");
    	    		libraryComm.send(url, new Handler() {
    	    			
    	    			@Override
    	    			public void handleResponse(LibraryResponse response) {
    	    				
    	    				// Get the now playing song list
    	    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "ceQR", "mlcl", "mlit"});
    	    				// The upcoming items and a nested ceQS list are read from the same
    	    				// response and stored together.
    	    				List<LibraryResponseObject> dataList = response.getList(new String[] { "ceQR", "mlcl", "ceQS", "mlit"});
    	    				
    	    				try {
    		    				// Set the now playing list
    		    				LibraryInformation.getInstance().setUpNextSongs(nowPlayingList, dataList);
    		    			} catch (NullPointerException e) {
    		    				Timer timer = new Timer();
    		    				TimerTask task = new TimerTask() {
    		    					@Override
    		    					public void run() {
    		    						synchronized (LibraryCommunicatorService.this) {
    				    	    			if (connectionStatus == ConnectionStatus.CONNECTED) {
    				    	    				Log.e(TAG, "Retrying to get up next songs");
    				    	    				getUpNextSongs();
    				    	    			}
    		    						}
    		    					}
    		    				};
    		    				timer.schedule(task, 1 * 1000);
    		    			}
    	    				List<UpNextSong> upcoming = LibraryInformation.getInstance().getUpNextSongs();
    	    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_SONGS_FINISHED, upcoming);
    	    			}
    	    			
    	    			@Override
    					public void handleError(int errorCode) {
    	    				// A failed fetch empties the stored lists before reporting the error.
    	    				LibraryInformation.getInstance().setUpNextSongs(null, null);
    	    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
    	    			}
    	    		});
    	        }
    		}
    	}
    	else if (LibraryInformation.getInstance().hasPlayQueue()) {
    		String path = "/ctrl-int/1/items";
    		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songalbum,daap.songtime,daap.songuserrating,daap.songtracknumber&type=music&sort=album";
    		String url = generateUrlWithSessionId(path, query);
    		
    		Log.i(TAG, "Retrieving play queue songs");
    		libraryComm.send(url, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "apso", "mlcl", "mlit"});
    				LibraryInformation.getInstance().setQueuedSongs(nowPlayingList);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_QUEUED_SONGS_FINISHED, LibraryInformation.getInstance().getQueuedSongs());
    			}
    			
    			@Override
				public void handleError(int errorCode) {
    				LibraryInformation.getInstance().setUpNextSongs(null, null);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_QUEUED_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to get queued songs"));
    			}
    		});
    	}
    }
    
    /**
     * Fetches up to 50 already-played items (negative span) and stores them as the up next
     * history. It does nothing without up next support.
     */
    public void getUpNextHistorySongs() {
    	if (LibraryInformation.getInstance().hasUpNext()) {
        	String path = "/ctrl-int/1/playqueue-contents";
    		String query = "span=-50";
    		String url = generateUrlWithSessionId(path, query);
    		
    		Log.i(TAG, "Retrieving up coming history songs");
    		libraryComm.send(url, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				// Get the already played song list
    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "ceQR", "mlcl", "mlit"});
    				
    				LibraryInformation.getInstance().setUpNextPast(nowPlayingList);
        			List<UpNextSong> history = LibraryInformation.getInstance().getPastSongs();
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_HISTORY_FINISHED, history);
    			}
    			
    			@Override
				public void handleError(int errorCode) {
    				LibraryInformation.getInstance().setUpNextPast(null);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_HISTORY_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
    			}
    		});
        }
    }
    
    public void removeUpNextSong(final UpNextSong song) {
    	// The stored index is zero-based and the command takes one-based positions. For example,
    	// index 0 is sent as items=1.
    	int songIndex = song.getIndex() + 1;
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = "command=remove&items=" + songIndex;
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "removing up coming song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				synchronized(LibraryCommunicatorService.this) {
					if (connectionStatus == ConnectionStatus.CONNECTED) {
	            		getUpNextSongs();
					}
        		}
				NotificationEmitter.getInstance().emitNotification(NotificationType.REMOVE_UP_NEXT_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.REMOVE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }
    
    public void moveUpNextSong(final UpNextSong song, int newIndex) {
    	int songIndex = song.getIndex() + 1;
    	// The source is sent one-based, and the target is raised by one when moving down. For
    	// example, index 2 to 5 sends "3,6", while index 5 to 2 sends "6,2".
    	if (song.getIndex() <= newIndex) {
    		newIndex += 1;
    	}
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = String.format(Locale.ENGLISH, "command=move&edit-params='edit-param.move-pair:%d,%d'", songIndex, newIndex);
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "move up coming song: " + song.getName() + " to location: " + Integer.toString(newIndex));
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_UP_NEXT_SONG_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }
    
    public void playQueuedSong(final Song song) {
    	// Unlike the up next commands, the play queue index is sent unchanged.
    	int songIndex = song.getIndex();
    	String path = "/ctrl-int/1/cue";
    	String query = "command=play&index=" + songIndex + "&sort=album";
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "playing queued song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_QUEUED_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_QUEUED_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to cue queued song"));
			}
		});
    }
    
    public void playUpNextSong(final UpNextSong song, boolean fromHistory) {
    	// One-based like the other up next edits. Songs picked from the history list add mode=-1.
    	int songIndex = song.getIndex() + 1;
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = "command=playnow&index=" + songIndex;
    	if (fromHistory) {
    		query += "&mode=-1";
    	}
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "playing up coming song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_UP_NEXT_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }

    /**
     * Fetches the now-playing artwork at three sizes, one after another on a new thread, with
     * blocking requests. The small and medium results only fill the session. The large step
     * updates the notification, sends UPDATE_NOW_PLAYING_ARTWORK and refreshes the widgets. Each
     * call starts its own thread, so overlapping calls are possible.
     */
    public void updateNowPlayingArtwork()
    {
        Thread artworkThread = new Thread(new Runnable() {
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;

                PlayerSession session;
                try
                {
                    Log.i(TAG, "Fetching current album artwork");

                    // 64 dp converted to pixels by DisplayInformation, used for both width and
                    // height.
                    int smallImagePixel = (int) DisplayInformation.convertDpToPixel(64, LibraryCommunicatorService.this);
                    String path = "/ctrl-int/1/nowplayingartwork";
                    String queryString = String.format(Locale.ENGLISH, "mw=%d&mh=%d", smallImagePixel, smallImagePixel);
                    String url = generateUrlWithSessionId(path, queryString);

                    // A separate blocking LibraryRequest against the communicator's base URL, not
                    // libraryComm.send, because this thread waits for the bytes itself.
                    LibraryRequest request = new LibraryRequest(libraryComm.getBaseUrl(), url);
                    request.sendRequest(false);
                    byte[] data = request.getResponse();
                    // More than one byte is decoded as an image. An empty or one-byte reply resets
                    // the artwork.
                    if(data.length > 1)
                    {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        synchronized(LibraryCommunicatorService.this)
                        {
                            LibraryInformation.getInstance().getPlayerSession().setAlbumArtwork(bitmap);
                        }
                    }
                    else
                    {
                        synchronized(LibraryCommunicatorService.this)
                        {
                            LibraryInformation.getInstance().getPlayerSession().resetAlbumArtwork();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Unable to fetch currentl album artwork");
                    synchronized(LibraryCommunicatorService.this)
                    {
                        LibraryInformation.getInstance().getPlayerSession().resetAlbumArtwork();
                    }
                }

                try
                {
                    Log.i(TAG, "Fetching current medium album artwork");

                    // The medium size is 150 dp and goes to the expanded notification view.
                    int mediumImagePixel = (int) DisplayInformation.convertDpToPixel(150, LibraryCommunicatorService.this);
                    String path = "/ctrl-int/1/nowplayingartwork";
                    String queryString = String.format(Locale.ENGLISH, "mw=%d&mh=%d", mediumImagePixel, mediumImagePixel);
                    String url = generateUrlWithSessionId(path, queryString);

                    LibraryRequest request = new LibraryRequest(libraryComm.getBaseUrl(), url);
                    request.sendRequest(false);
                    byte[] data = request.getResponse();
                    if(data.length > 1)
                    {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        synchronized(LibraryCommunicatorService.this)
                        {
                            LibraryInformation.getInstance().getPlayerSession().setMediumAlbumArtwork(bitmap);
                        }
                    }
                    else
                    {
                        synchronized(LibraryCommunicatorService.this)
                        {
                            LibraryInformation.getInstance().getPlayerSession().resetAlbumArtwork();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Unable to fetch medium album artwork");
                    synchronized(LibraryCommunicatorService.this)
                    {
                        LibraryInformation.getInstance().getPlayerSession().resetAlbumArtwork();
                    }
                }

                try
                {
                    Log.i(TAG, "Fetching current large album artwork");

                    int bigImagePixel;
                    // The large size is 600 dp on tablets and 300 dp elsewhere.
                    if(DisplayInformation.isTablet(LibraryCommunicatorService.this))
                    {
                        bigImagePixel = (int) DisplayInformation.convertDpToPixel(600, LibraryCommunicatorService.this);
                    }
                    else
                    {
                        bigImagePixel = (int) DisplayInformation.convertDpToPixel(300, LibraryCommunicatorService.this);
                    }
                    String path = "/ctrl-int/1/nowplayingartwork";
                    String queryString = String.format(Locale.ENGLISH, "mw=%d&mh=%d", bigImagePixel, bigImagePixel);
                    String url = generateUrlWithSessionId(path, queryString);

                    LibraryRequest request = new LibraryRequest(libraryComm.getBaseUrl(), url);
                    request.sendRequest(false);
                    byte[] data = request.getResponse();
                    if(data.length > 1)
                    {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        synchronized(LibraryCommunicatorService.this)
                        {
                            session = LibraryInformation.getInstance().getPlayerSession();
                            session.setLargeAlbumArtwork(bitmap);
                            // The notification is refreshed inside the monitor so it reads artwork
                            // already set on the session. A clone is then taken for the
                            // notifications sent outside the lock.
                            updateNotification();
                            session = session.clone();
                        }
                        NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                        WidgetUpdater.getInstance().handleUpdate(session);
                    }
                    else
                    {
                        synchronized(LibraryCommunicatorService.this)
                        {
                            session = LibraryInformation.getInstance().getPlayerSession();
                            updateNotification();
                            session = session.clone();
                        }
                        NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                        WidgetUpdater.getInstance().handleUpdate(session);
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Unable to fetch currentl album artwork");
                    synchronized(LibraryCommunicatorService.this)
                    {
                        session = LibraryInformation.getInstance().getPlayerSession();
                        session.resetAlbumArtwork();
                    }
                    // On failure, the shared session object is sent rather than a clone.
                    NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                    WidgetUpdater.getInstance().handleUpdate(session);
                }
            }
        });
        artworkThread.start();
    }

    /**
     * Reads one item's rating. When updateStatus is true, the rating is written into the shared
     * player session, UPDATE_PLAYER_STATUS is sent and the widgets are updated. When it is false,
     * the session is left alone and GET_RATING_FINISHED carries the item id and rating. Errors
     * send GET_RATING_FAILED in both cases.
     */
    public void getRating(final int itemId, final boolean updateStatus)
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/items", LibraryInformation.getInstance().getCurrentDatabase().getId());
        // Filters the current database by item id and asks only for the user rating field.
        String path = "meta=daap.songuserrating&type=music&query='dmap.itemid:" + itemId + "'";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Getting rating for: " + itemId);
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                Log.d(TAG, "Got rating...");
                int rating = response.getInt("asur");

                if(updateStatus)
                {
                    PlayerSession session;
                    // The rating is written and the clone taken under the service monitor, which
                    // keeps it consistent with the status poll.
                    synchronized(LibraryCommunicatorService.this)
                    {
                        session = LibraryInformation.getInstance().getPlayerSession();
                        session.setRating(rating);
                        session = session.clone();
                        NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session);
                    }
                    WidgetUpdater.getInstance().handleUpdate(session);
                }
                else
                {
                    NotificationEmitter.getInstance().emitNotification(NotificationType.GET_RATING_FINISHED, new GetRatingBody(itemId, rating));
                }
            }
            @Override
            public void handleError(int errorCode)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_RATING_FAILED, new ErrorCodeBody(errorCode, "Failed to get rating"));
            }
        });
    }

    /**
     * Updates the shared session right away when the rated item is the one playing, so the UI
     * shows the new rating before the server replies. The local value is not rolled back if the
     * request fails.
     */
    public void setRating(final int itemId, final int rating)
    {
        String url = "/ctrl-int/1/setproperty";
        String path = "dacp.userrating=" + rating + "&song-spec='dmap.itemid:" + itemId + "'";
        url = generateUrlWithSessionId(url, path);

        PlayerSession session;
        synchronized(this)
        {
            session = LibraryInformation.getInstance().getPlayerSession();
            if(itemId == session.getItemId())
            {
                session.setRating(rating);
                session = session.clone();
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session);
            }
        }

        Log.i(TAG, "Setting rating for: " + itemId);
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_RATING_FINISHED, new GetRatingBody(itemId, rating));

                // Widgets are refreshed only after the server accepts the rating.
                WidgetUpdater.getInstance().updateHomeScreenWidgets();
            }
            @Override
            public void handleError(int errorCode)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_RATING_FAILED, new ErrorCodeBody(errorCode, "Failed to set rating"));
            }
        });
    }


    public void getAllArtists()
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
        // Music only (media kinds 1 and 32), skipping songs with an empty artist, with sort
        // headers included.
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.groupalbumcount&type=music&group-type=artists&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songartist!:')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all artists!");
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                // Items come from the mlcl list and sort headers from the mshl list, both inside
                // agar. The same pair of paths is read for every grouped listing with headers.
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[] {"agar", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[] {"agar", "mshl", "mlit"});
                database.setArtists(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_ARTISTS_FINISHED, database.getArtists());
            }
            @Override
            public void handleError(int errorCode)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_ARTISTS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
            }
        });
    }

    public void getAlbumsByArtist(final Artist artist)
    {
        getAlbumsByArtist(artist, false);
    }

    public void getAlbumsByArtist(final Artist artist, final boolean getSongsToo)
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1&";
        // With up next support, the artist is matched by persistent id. Without it, by URL-encoded
        // name against both the artist and album-artist fields.
        if(LibraryInformation.getInstance().hasUpNext()) {
            path += "query=(('daap.songartistid:"+artist.getPersistentIdAsString()+"')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:')";
        } else {
            path += "query=(('daap.songartist:"+UrlHelper.encodeUrl(artist.getName())+"','daap.songalbumartist:"+UrlHelper.encodeUrl(artist.getName())+"')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:')";
        }
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving albums for artist: " + artist.getName());
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                Log.i(TAG, "Retrieved albums for artist: " + artist.getName());
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[] {"agal", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[] {"agal", "mshl", "mlit"});
                artist.setAlbums(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FINISHED, artist);

                // getSongsToo chains the song fetch after the album list is stored and announced.
                if(getSongsToo) {
                    getSongsByArtist(artist);
                }
            }
            @Override
            public void handleError(int errorCode)
            {
                Log.w(TAG, "failed to retrieve albums for artist: " + artist.getName());
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums by artist"));
            }
        });
    }


    public void getSongsByArtist(final Artist artist)
    {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&";
        if(LibraryInformation.getInstance().hasUpNext()) {
            path += "query=('daap.songartistid:"+artist.getPersistentIdAsString()+"'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
        } else {
            path += "query=(('daap.songartist:"+UrlHelper.encodeUrl(artist.getName())+"','daap.songalbumartist:"+UrlHelper.encodeUrl(artist.getName())+"')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
        }
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving songs for artist: " + artist.getName());
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                Log.i(TAG, "Retrieved songs for artist: " + artist.getName());
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[] {"apso", "mlcl", "mlit"});
                artist.setSongs(objects, "album");

                // A GET_SONGS_BY_ARTIST_FOR_ALBUM_FINISHED is sent for each album already attached
                // to the artist, then one artist-level notification.
                for(Album album : artist.getAlbums()) {
                    NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FOR_ALBUM_FINISHED, album);
                }

                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FINISHED, artist);
            }
            @Override
            public void handleError(int errorCode)
            {
                Log.w(TAG, "Failed to retrieve songs for artist: " + artist.getName());
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs by artist for album"));
            }
        });
    }

    public void getSongsByArtistForAlbum(final Artist artist, final Album album)
    {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&";
        // Same artist matching as getAlbumsByArtist, narrowed to one album by its persistent id.
        if(LibraryInformation.getInstance().hasUpNext()) {
            path += "query=(('daap.songartistid:"+artist.getPersistentIdAsString()+"')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbumid:"+album.getPersistentIdAsString()+"')";
        } else {
            path += "query=(('daap.songartist:"+UrlHelper.encodeUrl(artist.getName())+"','daap.songalbumartist:"+UrlHelper.encodeUrl(artist.getName())+"')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbumid:"+album.getPersistentIdAsString()+"')";
        }
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving songs for artist: " + artist.getName() + " for album: " + album.getName());
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                Log.i(TAG, "Retrieved songs for artist: " + artist.getName() + " for album: " + album.getName());
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[] {"apso", "mlcl", "mlit"});
                album.setSongs(objects, "album");

                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FOR_ALBUM_FINISHED, album);
            }
            @Override
            public void handleError(int errorCode)
            {
                Log.w(TAG, "Failed to retrieve songs for artist: " + artist.getName() + " for album: " + album.getName());
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FOR_ALBUM_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs by artist for album"));
            }
        });
    }

    public void getAllAlbums()
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
        // All music albums (media kinds 1 and 32), skipping those with an empty album name.
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all albums!");
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[] {"agal", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[] {"agal", "mshl", "mlit"});
                database.setAlbums(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_ALBUMS_FINISHED, database.getAlbums());
            }
            @Override
            public void handleError(int errorCode)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_ALBUMS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums."));
            }
        });
    }

	public void getSongsForAlbum(final Album album)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		// Songs are read from the database's main music playlist, filtered by the album's
		// persistent id in the query below.
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songdatereleased,dmap.itemcount,daap.songtime,dmap.persistentid,daap.songalbum,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbumid:%s')";
		query = String.format(query, album.getPersistentIdAsString());
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving songs for album: " + album.getName());
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				
				Log.i(TAG, "Retrieved songs for album: " + album.getName());
				
				List<LibraryResponseObject> songList = response.getList(new String[] { "apso", "mlcl", "mlit" });
				album.setSongs(songList, "album");
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FINISHED, album);
			}
			
			@Override
			public void handleError(int errorCode) {
				
				Log.w(TAG, "Failed to retrieve songs for album: " + album.getName());
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for album"));
			}
		});
	}
	
	public void getAllSongs () 
	{
		// Read once and captured, so the query and the later setSongs call use the same sort even
		// if the preference changes meanwhile.
		final String sortBy = RetunePreferencesData.getSongSortyBy(this).getSort();
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid,com.apple.itunes.has-video,com.apple.itunes.can-be-genius-seed&type=music&sort=%s&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
		query = String.format(Locale.ENGLISH, query, sortBy);
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving all songs!");
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Get current database
				LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
				
				// Set response data as song list for library database
				List<LibraryResponseObject> songList = response.getList(new String[] {"apso", "mlcl", "mlit"});
				List<LibraryResponseObject> songHeaders = response.getList(new String[] {"apso", "mshl", "mlit"});
				db.setSongs(songList, sortBy, songHeaders);
				
				// Return songs to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SONGS_FINISHED, db.getSongs());
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
			}
		});
	}
	
	public void getAllGenres()
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/browse/genres";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		
		// Set up the query string
		String query = "include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre!:')";
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving all genres!");
		
		// Uses the longer send overload with three flags, as getAllComposers does. Genres arrive
		// as plain strings (abgn) rather than objects.
		libraryComm.send(urlQueryString, false, false, true, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Get current database
				LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
				
				// Set response data
				List<String> genreList = response.getStringList(new String[] {"abro", "abgn", "mlit"});
				List<LibraryResponseObject> genreHeaders = response.getList(new String[] {"abro", "mshl", "mlit"});
				db.setGenres(genreList, genreHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_GENRES_FINISHED, db.getGenres());
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_GENRES_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve genres."));
			}
		});
	}
	
	public void getArtistsForGenre(final Genre genre)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/groups";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.groupalbumcount&type=music&group-type=artists" +
					 "&sort=album&include-sort-headers=1" +
					 "&query=('daap.songartist!:'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s')";
		// The genre name is URL-encoded before it fills the %s.
		query = String.format(query, UrlHelper.encodeUrl(genre.getName()) );
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving artists for genre: " + genre.getName());
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Set response data for genre
				List<LibraryResponseObject> artistList = response.getList(new String[] {"agar", "mlcl", "mlit"});
				List<LibraryResponseObject> artistHeaders = response.getList(new String[] {"agar", "mshl", "mlit"});
				genre.setArtists(artistList, artistHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ARTISTS_FOR_GENRE_FINISHED, genre);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ARTISTS_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve gartists for genre."));
			}
		});
	}
	
	public void getAlbumsByArtistForGenre(final Genre genre, final Artist artist) {
		getAlbumsByArtistForGenre(genre, artist, false);
	}
	
	public void getAlbumsByArtistForGenre(final Genre genre, final Artist artist, final boolean getSongsToo)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/groups";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime" +
					 "&type=music&group-type=albums&sort=album&include-sort-headers=1&";
		
		// Query by artist id when up next is available, by artist name otherwise
		if( LibraryInformation.getInstance().hasUpNext() )
			query += "query=(('daap.songartistid:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:'+'daap.songgenre:%s')";
		else
			query += "query=(('daap.songartist:%s','daap.songalbumartist:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:'+'daap.songgenre:%s')";
		
		// hasUpNext is read twice and both reads must agree, because the two templates take
		// different argument counts: 2 with up next, 3 without.
		if( LibraryInformation.getInstance().hasUpNext() )
			query = String.format(query, artist.getPersistentIdAsString(), UrlHelper.encodeUrl(genre.getName()) );
		else 
			query = String.format(query, UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(genre.getName()) );
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving albums for genre: " + genre.getName() + " given artist: " + artist.getName());
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Set response data for artist
				List<LibraryResponseObject> albumList = response.getList(new String[] {"agal", "mlcl", "mlit"});
				List<LibraryResponseObject> albumHeaders = response.getList(new String[] {"agal", "mshl", "mlit"});
				artist.setAlbums(albumList, albumHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED, artist);
				
				if(getSongsToo)
					getSongsByArtistForGenre(genre, artist);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums by artist for genre."));
			}
		});
	}
	
	public void getAlbumsForGenre(final Genre genre, final boolean getSongs)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/groups";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime" +
					 "&type=music&group-type=albums&sort=album&include-sort-headers=1" +
					 "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:'+'daap.songgenre:%s')";
		// The genre alone filters the albums. getSongs chains the song fetch after they are
		// stored.
		query = String.format(query, UrlHelper.encodeUrl(genre.getName()) );
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving albums for genre: " + genre.getName());
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Set response data for genre
				List<LibraryResponseObject> albumList = response.getList(new String[] {"agal", "mlcl", "mlit"});
				List<LibraryResponseObject> albumHeaders = response.getList(new String[] {"agal", "mshl", "mlit"});
				genre.setAlbums(albumList, albumHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_GENRE_FINISHED, genre);
				
				if(getSongs)
					getSongsForGenre(genre);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums for genre."));
			}
		});
	}
	
	public void getSongsForAlbumByArtistForGenre(final Genre genre, final Artist artist, final Album album)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid," +
					 "com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid," +
					 "com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&";
		
		// Query by artist id when up next is available, by artist name otherwise
		if( LibraryInformation.getInstance().hasUpNext() )
			query += "query=(('daap.songartistid:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s'+'daap.songalbumid:%s')";
		else
			query += "query=(('daap.songartist:%s','daap.songalbumartist:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s'+'daap.songalbumid:%s')";
		
		// As above, the up next template takes 3 arguments and the name template 4, so the
		// template and the format call must be chosen together.
		if( LibraryInformation.getInstance().hasUpNext() )
			query = String.format(query, artist.getPersistentIdAsString(), UrlHelper.encodeUrl(genre.getName()), album.getPersistentIdAsString() );
		else 
			query = String.format(query, UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(genre.getName()), album.getPersistentIdAsString() );
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, String.format("Retrieving all songs for album %s given artist %s for genre %s:", album.getName(), artist.getName(), genre.getName()));
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				
				List<LibraryResponseObject> songList = response.getList(new String[] { "apso", "mlcl", "mlit" });
				album.setSongs(songList, "album");
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FINISHED, album);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for album by artist for genre"));
			}
		});
	}
	
	public void getSongsForGenre(final Genre genre)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid," +
					 "com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid," +
					 "com.apple.itunes.can-be-genius-seed,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1" +
					 "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s')";
		// The genre is the only filter. The songs come back sorted by album.
		query = String.format(query, UrlHelper.encodeUrl(genre.getName()));
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, String.format("Retrieving all songs for genre %s:", genre.getName()));
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				
				List<LibraryResponseObject> songList = response.getList(new String[] { "apso", "mlcl", "mlit" });
				genre.setSongs(songList, "album");
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_GENRE_FINISHED, genre);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for genre"));
			}
		});
	}
	
	public void getSongsByArtistForGenre(final Genre genre, final Artist artist)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid," +
					 "com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid," +
					 "com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&";
		
		// Query by artist id when up next is available, by artist name otherwise
		if( LibraryInformation.getInstance().hasUpNext() )
			query += "query=(('daap.songartistid:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s')";
		else
			query += "query=(('daap.songartist:%s','daap.songalbumartist:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s')";
			
		// The template and its argument count, 2 or 3, must again match.
		if( LibraryInformation.getInstance().hasUpNext() )
			query = String.format(query, artist.getPersistentIdAsString(), UrlHelper.encodeUrl(genre.getName()) );
		else 
			query = String.format(query, UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(artist.getName()), UrlHelper.encodeUrl(genre.getName()) );
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, String.format("Retrieving all songs for artist %s for genre %s:", artist.getName(), genre.getName()));
		
		libraryComm.send(urlQueryString, new LibraryCommunicator.Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				
				List<LibraryResponseObject> songList = response.getList(new String[] { "apso", "mlcl", "mlit" });
				artist.setSongs(songList, "album");
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FOR_GENRE_FINISHED, artist);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_BY_ARTIST_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs by artist for genre"));
			}
		});
	}
	
	public void getAllComposers()
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/browse/composers";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		// Set up the query string
		String query = "include-sort-headers=1&filter='daap.songcomposer!:'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')";

		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving all composers!");
		
		libraryComm.send(urlQueryString, false, false, true, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Get current database
				LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
				
				// Set response data
				List<String> composerList = response.getStringList(new String[] {"abro", "abcp", "mlit"});
				List<LibraryResponseObject> composerHeaders = response.getList(new String[] {"abro", "mshl", "mlit"});
				db.setComposers(composerList, composerHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_COMPOSERS_FINISHED, db.getComposers());
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_COMPOSERS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve composers."));
			}
		});
	}
	
	public void getAlbumsForComposer(Composer composer)
	{
		getAlbumsForComposer(composer, false);
	}

    public void getAlbumsForComposer(final Composer composer, boolean getSongsToo) {

        // Prepare the URL and retrieve albums.
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups",
                LibraryInformation.getInstance().getCurrentDatabase().getId());
        // The composer name is URL-encoded, and empty album names are excluded.
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased," +
                "dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1" +
                "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:'" +
                "+'daap.songcomposer:" + UrlHelper.encodeUrl(composer.getName()) + "')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving albums for composer: " + composer.getName());

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {

                // Store album information
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"agal", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"agal", "mshl", "mlit"});
                // Albums are stored before getSongsToo chains the song fetch.
                composer.setAlbums(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_COMPOSER_FINISHED, composer);

                // Get songs too
                if (getSongsToo) getSongsForComposer(composer);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_COMPOSER_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve albums for composer."));
            }
        });

    }

    public void getSongsForComposer(final Composer composer) {

        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        // Prepare the URL and retrieve songs.
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid," +
                "com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime," +
                "daap.songalbumid,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1" +
                "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+" +
                "'daap.songcomposer:" + UrlHelper.encodeUrl(composer.getName()) + "')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, String.format("Retrieving all songs for composer %s:", composer.getName()));


        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // Store all songs
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                composer.setSongs(objects, "album");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_COMPOSER_FINISHED, composer);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_COMPOSER_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve songs for composer"));
            }
        });

    }

    public void getSongsForAlbumForComposer(final Composer composer, final Album album) {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        // Prepare url and retrieve songs for the album
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid," +
                "com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid," +
                "com.apple.itunes.can-be-genius-seed&type=music&group-type=albums&sort=album&include-sort-headers=1" +
                "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songcomposer:" +
                UrlHelper.encodeUrl(composer.getName()) + "'+'daap.songalbumid:" + album.getPersistentIdAsString() + "')";
        url = generateUrlWithSessionId(url, path);


        Log.i(TAG, String.format("Retrieving all songs for album %s for composer %s:", album.getName(), composer.getName()));


        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                album.setSongs(objects, "album");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FOR_COMPOSER_FINISHED, album);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FOR_COMPOSER_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve songs for album for composer"));
            }
        });
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Radio
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~


    public void getAllRadioGenres() {

        // Prepare the URL and retrieve genres.
        LibraryRadioDatabase database = LibraryInformation.getInstance().getRadioDatabase();
        // Uses the separate radio database, not the current library database.
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers", database.getId());
        String path = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist," +
                "com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid," +
                "dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all radio genres!");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                LibraryRadioDatabase database = LibraryInformation.getInstance().getRadioDatabase();

                // Store all radio genres
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"aply", "mlcl", "mlit"});
                response.getList(new String[]{"aply", "mshl", "mlit"});
                // Only the mlcl items are stored as radio genres.
                database.setRadioGenres(objects);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_RADIO_GENRES_FINISHED, database.getRadioGenres());
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_RADIO_GENRES_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve radio genres."));
            }
        });
    }

    public void getStationsForRadioGenre(final RadioGenre radioGenre) {
        LibraryRadioDatabase database = LibraryInformation.getInstance().getRadioDatabase();
        // The genre id doubles as the container id in the radio database.
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                radioGenre.getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum," +
                "com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video," +
                "daap.songdisabled,com.apple.itunes.mediakind,daap.songdescription&type=music";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving stations for genre: " + radioGenre.getName());

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                radioGenre.setStations(objects);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_STATIONS_FOR_RADIO_GENRE_FINISHED, radioGenre);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_STATIONS_FOR_RADIO_GENRE_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve stations for radio genre."));
            }
        });
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // iTunes Radio
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~


    public void getAllTunesRadioStations() {
        // Reads the separate TunesRadio database. The reference is final so the handler stores
        // into the same object the URL was built from.
        final LibraryTunesRadioDatabase database = LibraryInformation.getInstance().getTunesRadioDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers", database.getId());
        String path = "meta=dmap.itemname,dmap.itemid,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist," +
                "com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid," +
                "dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
        url = generateUrlWithSessionId(url, path);


        Log.i(TAG, "Retrieving all tunes radio stations");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all tunes radio stations");
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"aply", "mlcl", "mlit"});
                database.setTunesRadioStations(objects);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_TUNES_RADIO_STATIONS_FINISHED,
                        database.getTunesRadioStations());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve tunes radio stations");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_TUNES_RADIO_STATIONS_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all tunes radio stations"));
            }
        });
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Movies
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    public void getAllMovies() {
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        // Requires a MOVIES special playlist, because its id is read without a null check.
        Playlist moviePlaylist = database.getSpecialPlaylist(PlaylistSpecialType.MOVIES);

        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                moviePlaylist.getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid," +
                "com.apple.itunes.has-video&type=music&sort=name&include-sort-headers=1";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all movies");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all movies");
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"apso", "mshl", "mlit"});
                database.setMovies(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_MOVIES_FINISHED,
                        database.getMovies());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve movies");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_MOVIES_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all movies"));
            }
        });
    }

    public void getAllRentals() {
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        // Requires a RENTALS special playlist. Only the two rental media kinds in the query are
        // returned, sorted by release date.
        Playlist rentalsPlaylist = database.getSpecialPlaylist(PlaylistSpecialType.RENTALS);

        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                rentalsPlaylist.getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum," +
                "com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video," +
                "daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,daap.songbookmark,daap.songhasbeenplayed,daap.songdatereleased," +
                "daap.songdateadded,daap.songcontentdescription,daap.songlongcontentdescription,daap.songartist," +
                "com.apple.itunes.content-rating,com.apple.itunes.is-hd-video,com.apple.itunes.season-num," +
                "com.apple.itunes.episode-sort,com.apple.itunes.rental-start,com.apple.itunes.rental-duration," +
                "com.apple.itunes.rental-pb-start,com.apple.itunes.rental-pb-duration&type=music&sort=releasedate" +
                "&include-sort-headers=1&query=('com.apple.itunes.mediakind:32832','com.apple.itunes.mediakind:32770')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all rentals");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all rentals");
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"apso", "mshl", "mlit"});
                database.setRentals(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_RENTALS_FINISHED,
                        database.getRentals());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve movies");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_RENTALS_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all rentals"));
            }
        });
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Series
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    public void getAllSeries() {
        // Series are grouped as artists over media kind 64. On success this chains to
        // getAllTVShows, which fills the episodes.
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist," +
                "daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=artists" +
                "&sort=album&include-sort-headers=1&query='com.apple.itunes.mediakind:64'";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all series");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all series");

                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"agar", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"agar", "mshl", "mlit"});
                database.setSeries(objects, sortHeaders);

                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SERIES_FINISHED,
                        database.getSeries());


                // Continue and obtain all the tv shows
                getAllTVShows();
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve all series");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SERIES_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all series"));
            }
        });
    }

    /**
     * Fetches every media kind 64 item from the main music playlist. The finished notification
     * carries the series list, so listeners receive it again with episodes attached.
     */
    public void getAllTVShows() {
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled," +
                "com.apple.itunes.mediakind,daap.songtime,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,daap.songbookmark,daap.songcontentdescription,daap.songhasbeenplayed," +
                "daap.songdatereleased,daap.songdateadded,com.apple.itunes.series-name,daap.sortartist," +
                "daap.songalbum,com.apple.itunes.season-num,com.apple.itunes.episode-sort," +
                "com.apple.itunes.is-hd-video&type=music&sort=album&include-sort-headers=1" +
                "&query='com.apple.itunes.mediakind:64'";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all tv shows");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all tv shows");

                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"apso", "mlcl", "mlit"});
                database.setTVShows(objects);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_TV_SHOWS_FINISHED,
                        database.getSeries());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve all series");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_TV_SHOWS_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all tv shows"));

            }
        });
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Podcasts
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    public void getAllPodcastSeries() {
        // Podcast series are grouped as albums over the four podcast media kinds, skipping empty
        // album names.
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songtime," +
                "daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription" +
                "&type=music&group-type=albums&sort=album&include-sort-headers=1" +
                "&query=(('com.apple.itunes.mediakind:4','com.apple.itunes.mediakind:36','com.apple.itunes.mediakind:6'," +
                "'com.apple.itunes.mediakind:7')+'daap.songalbum!:')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all podcast series");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "Retrieved all podcast series");
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"agal", "mlcl", "mlit"});
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"agal", "mshl", "mlit"});

                database.setPodcastSeries(objects, sortHeaders);

                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_PODCAST_SERIES_FINISHED,
                        database.getPodcastSeries());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve all series");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_PODCAST_SERIES_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all podcast series"));

            }
        });

    }

	/**
	 * Get information for podcasts for a series.
	 * @param series
	 */
	public void getPodcastForSeries(final PodcastSeries series)
	{
		// Requires a PODCASTS special playlist. The episodes of one series are selected by the
		// series' persistent id used as an album id.
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.PODCASTS);
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription,daap.songalbum&" +
				"type=music&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:4','com.apple.itunes.mediakind:36','com.apple.itunes.mediakind:6','com.apple.itunes.mediakind:7')+'daap.songalbumid:" + series.getPersistentIdAsString() + "')";
		
		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all podcasts for series: " + series.getName());
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all podcasts for series: " + series.getName());
				List<LibraryResponse.LibraryResponseObject> podcasts = response.getList(new String[]{"apso", "mlcl", "mlit"});
	
				series.setPodcasts(podcasts);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PODCASTS_FOR_SERIES_FINISHED, series);
			}

			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve all series");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PODCASTS_FOR_SERIES_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve all tv shows"));
			}
		});
	}
	
	/**
	 * Courses are grouped as albums over four media kinds, skipping empty album names.
	 * getPlaylists calls this only when an ITUNES_U playlist exists.
	 */
	public void getAllCourses() {
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

		String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription&type=music&group-type=albums&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:2097152','com.apple.itunes.mediakind:2097154','com.apple.itunes.mediakind:2097156','com.apple.itunes.mediakind:2097158')+'daap.songalbum!:')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all courses");
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all courses");
				List<LibraryResponse.LibraryResponseObject> itemList = response.getList(new String[]{"agal", "mlcl", "mlit"});
				List<LibraryResponse.LibraryResponseObject> sectionsList = response.getList(new String[]{"agal", "mshl", "mlit"});
	
				database.setCourses(itemList, sectionsList);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_COURSES_FINISHED, database.getCourses());
			}

			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve all series");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_COURSES_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve all podcast series"));
			}
		});
	}
	
	/**
	 * Get the classes for a course.
	 * @param course
	 */
	public void getClassesForCourse(final Course course)
	{
		// Requires an ITUNES_U special playlist. Classes are selected by the course's persistent
		// id used as an album id, without a sort.
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.ITUNES_U);
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription,daap.songalbum&" +
				"type=music&query=(('com.apple.itunes.mediakind:2097152','com.apple.itunes.mediakind:2097154','com.apple.itunes.mediakind:2097156','com.apple.itunes.mediakind:2097158')+'daap.songalbumid:" + course.getPersistentIdAsString() + "')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all class for course: " + course.getName());
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all classes for course: " + course.getName());
				List<LibraryResponse.LibraryResponseObject> classes = response.getList(new String[]{"apso", "mlcl", "mlit"});
	
				course.setClasses(classes);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_CLASSES_FOR_COURSE_FINISHED, course);
			}

			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve classes for course");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_CLASSES_FOR_COURSE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve classes for course"));
			}
		});
	}
	
	
	/**
	 * Get a list of all of the available audiobook albums. 
	 */
	public void getAllAudioBookAlbums() {
		// Audiobook albums are selected by extended media kind 8 rather than the plain media kind
		// used elsewhere.
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

		String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime,com.apple.itunes.has-chapter-data&type=music&group-type=albums&sort=album&include-sort-headers=1&query='com.apple.itunes.extended-media-kind:8'";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all audiobook albums");
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all audiobooks albums");
				List<LibraryResponse.LibraryResponseObject> itemList = response.getList(new String[]{"agal", "mlcl", "mlit"});
				List<LibraryResponse.LibraryResponseObject> sectionsList = response.getList(new String[]{"agal", "mshl", "mlit"});
	
				database.setAudioBookAlbums(itemList, sectionsList);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_AUDIOBOOK_ALBUMS_FINISHED, database.getAudioBookAlbums());
			}

			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve all audiobook albums");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_AUDIOBOOK_ALBUMS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve all podcast series"));
			}
		});
	}
	
	/**
	 * Get all audiobooks for a given album. 
	 * @param album
	 */
	public void getAudioBooksForAlbum(final AudioBookAlbum album)
	{
		// Requires a BOOKS special playlist, combining the album's persistent id with the same
		// extended media kind.
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.BOOKS);
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.containeritemid,com.apple.itunes.has-video,com.apple.itunes.itms-songid,com.apple.itunes.extended-media-kind,dmap.downloadstatus,daap.songdisabled,daap.songdatereleased,dmap.itemcount,daap.songtime,com.apple.itunes.has-chapter-data,daap.songalbum&" +
				"type=music&query=('daap.songalbumid:" + album.getPersistentIdAsString() + "'+'com.apple.itunes.extended-media-kind:8')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all audiobooks for album: " + album.getName());
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all audiobooks for album: " + album.getName());
				List<LibraryResponse.LibraryResponseObject> audiobooks = response.getList(new String[]{"apso", "mlcl", "mlit"});
	
				album.setAudioBooks(audiobooks);
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_AUDIOBOOKS_FOR_ALUBM_FINISHED, album);
			}

			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve all audiobooks for album");
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_AUDIOBOOKS_FOR_ALBUM_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve all tv shows"));
			}
		});
	}
	
	/**
	 * Start a search with the given search text.
	 * @param searchText
	 */
	public void startSearch(CharSequence searchText)
	{
		// Starts a chain of search steps: albums, artists, songs, movies, TV series, podcast
		// series, courses, episodes, audiobook albums. Each step starts the next from its response
		// handler. The earlier search is cancelled and the shared results cleared first, under one
		// lock.
		searchLock.lock();
		cancelCurrentSearch();
		
		currentSearchText = searchText;
		LibraryInformation.getInstance().getCurrentDatabase().clearSearchInformation();
		searchAlbums();
		
		searchLock.unlock();
	}
	
	/**
	 * Cancel the current search. 
	 */
	public void cancelCurrentSearch()
	{
		// The empty text makes any handler still holding an older text drop its response. Only the
		// latest request is actively cancelled.
		searchLock.lock();
		
		currentSearchText = "";
		if (currentSearch != null)
		{
			currentSearch.cancel();
			currentSearch = null;
		}
		
		searchLock.unlock();
	}
	
	public void searchAlbums()
	{
		searchLock.lock();
		// Each step captures the text it was started with. Its handler continues only if that text
		// still equals currentSearchText, which stops chains from older or cancelled searches.
		final CharSequence currentSearchTerm = currentSearchText;
		String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1&query=('daap.songalbum:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "searching albums for: " + currentSearchText);
		// Stored so cancelCurrentSearch can cancel this step. The handler clears it again once the
		// response is accepted.
		currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler(){
			@Override
			public void handleResponse(LibraryResponse response)
			{
				// The handler takes the lock on the response thread and holds it while it starts
				// the next step, which locks again. That is why the lock must be reentrant.
				searchLock.lock();
				
				// Ignore results that belong to an outdated search
				if (currentSearchTerm == null || ! currentSearchTerm.toString().equals(currentSearchText.toString()))
				{
					searchLock.unlock();
					return;
				}
				
				currentSearch = null;
				
				List<LibraryResponse.LibraryResponseObject> searchObjects = response.getList(new String[]{"agal", "mlcl", "mlit"});
				
				for (LibraryResponse.LibraryResponseObject item : searchObjects)
				{
					Album album = new Album(item);
					// Albums and artists are indexed by their position in the combined results
					// list. For example, with 3 albums found, the first artist gets index 3.
					album.setIndex(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects().size());
					
					LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(album);
				}
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED, new ArrayList(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
				
				// The chain continues only from a successful, current response. An error sends
				// SEARCH_FAILED and ends the search at that step.
				searchArtists();
				
				searchLock.unlock();
			}
			
			@Override
			public void handleError(int errorCode)
			{
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search albums."));
			}
		});
		searchLock.unlock();
	}
	
	public void searchArtists()
	{
		searchLock.lock();
		final CharSequence currentSearchTerm = currentSearchText;
		String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.groupalbumcount&type=music&group-type=artists&sort=album&include-sort-headers=1&query=('daap.songartist:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songartist!:')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "searching artists for: " + currentSearchText);
		currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler(){
			@Override
			public void handleResponse(LibraryResponse response)
			{
				searchLock.lock();
				
				if (currentSearchTerm == null || ! currentSearchTerm.toString().equals(currentSearchText.toString()))
				{
					searchLock.unlock();
					return;
				}
				
				currentSearch = null;
				
				List<LibraryResponse.LibraryResponseObject> searchObjects = response.getList(new String[]{"agar", "mlcl", "mlit"});
				
				for (LibraryResponse.LibraryResponseObject item : searchObjects)
				{
					Artist artist = new Artist(item);
					artist.setIndex(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects().size());
					
					LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(artist);
				}
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED, new ArrayList(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
				
				searchSongs();
				
				searchLock.unlock();
			}
			
			@Override
			public void handleError(int errorCode)
			{
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search albums."));
			}
		});
		searchLock.unlock();
	}
	
	public void searchSongs()
	{
		searchLock.lock();
		
		final CharSequence currentSearchTerm = currentSearchText;

		LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), database.getMusicLibraryPlaylist().getId());
		// Song titles are matched with wildcards on both sides, limited to music media kinds. Song
		// indexes restart at 0 within the songs.
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,com.apple.itunes.can-be-genius-seed&type=music&sort=name&include-sort-headers=1&query=('dmap.itemname:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "searching songs for: " + currentSearchText);
		currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler(){
			@Override
			public void handleResponse(LibraryResponse response)
			{
				searchLock.lock();
				
				if (currentSearchTerm == null || ! currentSearchTerm.toString().equals(currentSearchText.toString()))
				{
					searchLock.unlock();
					return;
				}
				
				currentSearch = null;
				

				List<LibraryResponse.LibraryResponseObject> searchObjects = response.getList(new String[]{"apso", "mlcl", "mlit"});
				int i = 0;
				for (LibraryResponse.LibraryResponseObject item : searchObjects)
				{
					Song song = new Song(item);
					song.setIndex(i++);
					LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(song);
				}
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED, new ArrayList(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));

				searchMovies();
				
				searchLock.unlock();
			}
			
			@Override
			public void handleError(int errorCode)
			{
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search albums."));
			}
		});
		searchLock.unlock();
	}
	
	public void searchMovies()
	{
		searchLock.lock();
		
		final CharSequence currentSearchTerm = currentSearchText;
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		final Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.MOVIES);

		// No movies playlist, continue with the next search step
		if (playlist == null)
		{
			searchSeries();
			searchLock.unlock();
			return;
		}
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songhasbeenplayed,daap.songbookmark,daap.songcontentdescription,daap.songtime,com.apple.itunes.content-rating,com.apple.itunes.movie-info-xml&" +
				"type=music&sort=name&include-sort-headers=1&query=('dmap.itemname:*"+ UrlHelper.encodeUrl(currentSearchText) +"*'+'com.apple.itunes.mediakind:2')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "searching movies for: " + currentSearchText);
		currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler(){
			@Override
			public void handleResponse(LibraryResponse response)
			{
				searchLock.lock();
				
				if (currentSearchTerm == null || ! currentSearchTerm.toString().equals(currentSearchText.toString()))
				{
					searchLock.unlock();
					return;
				}
				
				currentSearch = null;
				
				List<LibraryResponse.LibraryResponseObject> searchObjects = response.getList(new String[]{"apso", "mlcl", "mlit"});

				int i = 0;
				for (LibraryResponse.LibraryResponseObject item : searchObjects)
				{
					Movie movie = new Movie(item);
					i++;
					LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(movie);
				}
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED, new ArrayList(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
				
				searchSeries();
				
				searchLock.unlock();
			}
			
			@Override
			public void handleError(int errorCode)
			{
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search movies."));
			}
		});
		searchLock.unlock();
	}

    // ==============================================================================
    // Search
    // ==============================================================================
    public void searchSeries() {
        // Series are artist groups over media kind 64 whose artist matches the text. The step is
        // skipped when there is no TV_SHOWS playlist.
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        Playlist tvShowsPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.TV_SHOWS);

        if (tvShowsPlaylist == null) {
            searchPodcastSeries();
            searchLock.unlock();
            return;
        }
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String query = "meta=dmap.itemname,dmap.itemid,com.apple.itunes.season-num,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&" +
                "type=music&group-type=artists&sort=album&query=('daap.songartist:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+'com.apple.itunes.mediakind:64')";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "searching series for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "agar",
                            "mlcl",
                            "mlit"});

                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        Series series = new Series(record);
                        // Series, podcast series, courses, episodes and audiobook albums each
                        // number their results from 0 within their own kind.
                        series.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(series);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    searchPodcastSeries();
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search movies."));
            }
        });
        searchLock.unlock();
    }

    /**
     * Matches album names across the four podcast media kinds. It is skipped, going on to courses,
     * when there is no PODCASTS playlist.
     */
    public void searchPodcastSeries() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.PODCASTS);
        if (playlist == null) {
            searchCourses();
            searchLock.unlock();
            return;
        }

        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription&type=music&" +
                "group-type=albums&sort=album&include-sort-headers=1&query=('daap.songalbum:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:4'," +
                "'com.apple.itunes.mediakind:36','com.apple.itunes.mediakind:6','com.apple.itunes.mediakind:7')+'daap.songalbum!:')";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "searching podcast series for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "agal",
                            "mlcl",
                            "mlit"});

                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        PodcastSeries series = new PodcastSeries(record);
                        series.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(series);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    searchCourses();
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search podcast series."));
            }
        });
        searchLock.unlock();
    }

    /**
     * Matches album names across the four course media kinds. It is skipped, going on to episodes,
     * when there is no ITUNES_U playlist.
     */
    public void searchCourses() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.ITUNES_U);
        if (playlist == null) {
            searchEpisodes();
            searchLock.unlock();
            return;
        }

        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription&type=music&" +
                "group-type=albums&sort=album&include-sort-headers=1&query=('daap.songalbum:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:2097152'," +
                "'com.apple.itunes.mediakind:2097154','com.apple.itunes.mediakind:2097156','com.apple.itunes.mediakind:2097158')+'daap.songalbum!:')";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "searching courses for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "agal",
                            "mlcl",
                            "mlit"});

                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        Course course = new Course(record);
                        course.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(course);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    searchEpisodes();
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search podcast series."));
            }
        });
        searchLock.unlock();
    }

    /**
     * Matches single items from podcasts, TV shows and course classes in one request against the
     * main music playlist. Each record's aeMK value then decides which type is built.
     */
    public void searchEpisodes() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), LibraryInformation.getInstance().getCurrentDatabase().getMusicLibraryPlaylist().getId());
        String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime&type=music&sort=name&include-sort-headers=1&" +
                "query=('dmap.itemname:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:6'," +
                "'com.apple.itunes.mediakind:36','com.apple.itunes.mediakind:4','com.apple.itunes.mediakind:7'," +
                "'com.apple.itunes.mediakind:64','com.apple.itunes.mediakind:2097158'))";
        url = generateUrlWithSessionId(url, query);

        Log.i(TAG, "searching episodes for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "apso",
                            "mlcl",
                            "mlit"
                    });

                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        LibraryNamedObject episode;
                        int mediaKind = record.getInt("aeMK");
                        // media kinds: 64 TV show, 6/36 podcast, 2097158 course class
                        if (mediaKind == 64) {
                            episode = new TVShow(record);
                        } else if (mediaKind == 6 || mediaKind == 36) {
                            episode = new Podcast(record);

                        } else if (mediaKind == 2097158) {
                            episode = new CourseClass(record);
                        } else {
                            // Any other media kind is built as a TVShow, so every record gets some
                            // type.
                            episode = new TVShow(record);
                        }
                        episode.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(episode);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    searchAudioBookAlbums();
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search podcast series."));
            }
        });
        searchLock.unlock();
    }

    /**
     * Last step: its handler emits the final results and starts nothing more.
     */
    public void searchAudioBookAlbums() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription&type=music&" +
                "group-type=albums&sort=album&include-sort-headers=0&query=('daap.songalbum:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+'com.apple.itunes.mediakind:8'+'daap.songalbum!:')";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "searching audio book albums for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "agal",
                            "mlcl",
                            "mlit"});

                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        AudioBookAlbum audioBookAlbum = new AudioBookAlbum(record);
                        audioBookAlbum.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(audioBookAlbum);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search podcast series."));
            }
        });
        searchLock.unlock();
    }

    // ==============================================================================
    // playing
    // ==============================================================================
    public void moveForward() {
        // Skips to the next item. The new now-playing state arrives through the status poll, not
        // through this handler.
        String url = "/ctrl-int/1/nextitem";
        url = generateUrlWithSessionId(url, "");
        Log.i(TAG, "Moving to next song!");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_FORWARD_FINISHED, null);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_FORWARD_FAILED, new ErrorCodeBody(errorCode, "Failed to move forward."));
            }
        });
    }

    /**
     * On success the local session is reset to position 0 and announced, before the status poll
     * reports the new state.
     */
    public void moveBack() {
        String url = "/ctrl-int/1/previtem";
        url = generateUrlWithSessionId(url, "");
        Log.i(TAG, "Moving back a song!");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                final PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                session.seekTo(0L);
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session.clone());
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_BACK_FINISHED, null);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_BACK_FAILED, new ErrorCodeBody(errorCode, "Failed to move back"));
            }
        });
    }

    /**
     * Flips the local state between PLAYING and PAUSED and announces it before the request goes
     * out, so the UI responds at once. Any other state is left unchanged. A failed request is
     * reported but not rolled back.
     */
    public void togglePlayPause() {
        String url = "/ctrl-int/1/playpause";
        url = generateUrlWithSessionId(url, "");
        synchronized (this) {
            PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
            if (session.getPlayerStatus() == PlayerState.PLAYING) {
                session.setPlayerStatus(PlayerState.PAUSED);
            } else if (session.getPlayerStatus() == PlayerState.PAUSED) {
                session.setPlayerStatus(PlayerState.PLAYING);
            }

            // Brings the session's elapsed time up to the moment of the toggle, so the copy sent
            // to listeners shows the right position.
            session.updateSongTime(true);
            PlayerSession copy = session.clone();

            updateNotification();
            NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, copy);

            WidgetUpdater.getInstance().handleUpdate(copy);
        }
        Log.i(TAG, "toggling play/pause");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.TOGGLE_PLAY_PAUSE_FINISHED, null);
                // After a successful toggle in the background with the screen off, the screen-off
                // disconnect alarm is armed again.
                if (isInBackground) {
                    if (!screenOn) {
                        handleScreenOff();
                    }
                }
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.TOGGLE_PLAY_PAUSE_FAILED, new ErrorCodeBody(errorCode, "toggling play/pause back failed"));
            }
        });
    }

    /**
     * Works on a clone, so the shared session is changed only by seek's handler. For example, 95
     * 000 ms elapsed seeks to 65 000, while 12 000 would be -18 000 and is clamped to 0.
     */
    public void moveBack30Seconds() {
        long seekTime;
        PlayerSession session;
        synchronized (this) {
            session = LibraryInformation.getInstance().getPlayerSession().clone();
        }
        if (session.getSong() != null) {
            // bring the elapsed time of the copy up to date
            session.updateSongTime();
            seekTime = session.getElapsed() - 30000L;
            if (seekTime < 0L) {
                seekTime = 0L;
            }
            seek(seekTime);
        }
    }

    /**
     * Sends the position in milliseconds. The local session moves there only after the server
     * accepts the seek.
     */
    public void seek(final long seekTime) {
        String url = "/ctrl-int/1/setproperty";
        String query = "dacp.playingtime=" + seekTime;

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "toggling play/pause");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                session.seekTo(seekTime);
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session.clone());
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEEK_FINISHED, null);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEEK_FAILED, new ErrorCodeBody(errorCode, "seek failed"));
            }
        });
    }

    public void setAutoVolumeUpdate(boolean autoUpdate) {
        this.updateVolume = autoUpdate;
    }

    /**
     * When emitNotification is false, as from the status poll, only the stored volume, widgets and
     * volume broadcast are updated. GET_VOLUME_FINISHED is not sent.
     */
    public void getVolume(final boolean emitNotification) {
        String url = "/ctrl-int/1/getproperty";
        String query = "properties=dmcp.volume";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "retrieving volume");
        libraryComm.send(url, emitNotification, false, false, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "retrieved volume");
                int volume = response.getInt("cmvo");
                LibraryInformation.getInstance().getVolume();
                LibraryInformation.getInstance().setVolume(volume);
                if (emitNotification) {
                    NotificationEmitter.getInstance().emitNotification(NotificationType.GET_VOLUME_FINISHED, Integer.valueOf(volume));
                }
                WidgetUpdater.getInstance().updateHomeScreenWidgets();
                notifyOthersOfVolume(volume);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_VOLUME_FAILED, new ErrorCodeBody(errorCode, "get volume failed"));
            }

            @Override
            public void handleCancel() {
                Log.i(TAG, "Caceling old getVolume request");
            }
        });
    }

    /**
     * Clamps to 0–100 before sending, so 120 goes out as 100 and -3 as 0. updateLibraryVolume
     * decides whether the stored library volume takes the new value once the server accepts it.
     */
    public void setVolume(int volume, boolean updateLibraryVolume) {
        if (volume > 100) volume = 100;
        else if (volume < 0) volume = 0;

        final int finalVolume = volume;
        String path = "/ctrl-int/1/setproperty";
        String queryString = "dmcp.volume=" + finalVolume;
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "setting volume to: " + volume);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                if (updateLibraryVolume) {
                    LibraryInformation.getInstance().setVolume(finalVolume);
                }
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_VOLUME_FINISHED, finalVolume);
                WidgetUpdater.getInstance().updateHomeScreenWidgets();
                notifyOthersOfVolume(finalVolume);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_VOLUME_FAILED,
                        new ErrorCodeBody(errorCode, "set volume failed"));
            }
        });
    }

    public void getSpeakers() {
        String path = "/ctrl-int/1/getspeakers";
        String url = generateUrlWithSessionId(path, "");
        Log.i(TAG, "retrieving speakers");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "retrieved speakers");
                List<LibraryResponse.LibraryResponseObject> dbSpeakers = response.getList("mdcl");
                LibraryInformation.getInstance().setSpeakers(dbSpeakers);
                // The up next support flag is also used here to decide how active speakers are
                // found during video.
                boolean isTunes11 = LibraryInformation.getInstance().hasUpNext();
                boolean isPlayingVideo = LibraryInformation.getInstance().getPlayerSession().isVideo();
                List<Speaker> speakers = LibraryInformation.getInstance().getSpeakers();
                List<Speaker> activeSpeakers = new ArrayList<>();
                for (Speaker speaker : speakers) {
                    // while playing video with up next support, only the current video device counts as active
                    if (isTunes11 && isPlayingVideo) {
                        speaker.setIsActive(false);
                        if (speaker.isCurrentVideoDevice()) {
                            speaker.setIsActive(true);
                            activeSpeakers.add(speaker);
                        }
                    } else {
                        if (speaker.isActive()) {
                            activeSpeakers.add(speaker);
                        }
                    }
                }
                // a single active speaker plays at the library volume
                if (activeSpeakers.size() == 1) {
                    Speaker speaker = activeSpeakers.get(0);
                    speaker.setAbsoluteVolume(LibraryInformation.getInstance().getVolume());
                    speaker.setRelativeVolume(100);
                }
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SPEAKERS_FINISHED, speakers);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.GET_SPEAKERS_FAILED,
                        new ErrorCodeBody(errorCode, "get speakers failed"));
            }
        });
    }

    /**
     * Builds a comma-separated id list, with id 0 written as "0" and any other id as "0x" plus
     * IdHelper's hex form. For example, ids 0 and 5 give "speaker-id=0,0x" followed by the hex
     * text of 5. An empty list sends "speaker-id=" with no ids.
     */
    public void setSpeakers(List<Speaker> speakers) {
        String path = "/ctrl-int/1/setspeakers";
        StringBuilder builder = new StringBuilder();
        builder.append("speaker-id=");
        for (int x = 0; x < speakers.size(); x++) {
            Speaker speaker = speakers.get(x);
            if (speaker.getId() == 0) {
                builder.append("0");
            } else {
                builder.append("0x");
                builder.append(IdHelper.longToHex(speaker.getId()));
            }
            if (x != speakers.size() - 1) {
                builder.append(",");
            }
        }
        String url = generateUrlWithSessionId(path, builder.toString());
        Log.i(TAG, "setting speakers");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "set speakers");
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_SPEAKERS_FINISHED);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_SPEAKERS_FAILED,
                        new ErrorCodeBody(errorCode, "set speakers failed"));
            }
        });
    }

    public void setSpeakerVolume(Speaker speaker, Speaker master, int volume) {
        String path = "/ctrl-int/1/setproperty";
        StringBuilder builder = new StringBuilder();
        String speakerId = IdHelper.unsignedLongAsString(speaker.getId());
        // The master speaker takes the value as the library volume, at relative 100. Stored
        // volume, widgets and the broadcast are updated before the request is sent.
        if (speaker == master) {
            builder.append("include-speaker-id=");
            builder.append(speakerId);
            speaker.setRelativeVolume(100);
            speaker.updateAbsoluteVolume(volume);
            LibraryInformation.getInstance().setVolume(volume);
            WidgetUpdater.getInstance().updateHomeScreenWidgets();
            notifyOthersOfVolume(volume);
        }
        else {
            builder.append("speaker-id=");
            builder.append(speakerId);
            int libraryVolume = LibraryInformation.getInstance().getVolume();
            // A silent library cannot carry a percentage, so it is raised to the speaker's volume.
            if (libraryVolume == 0) {
                libraryVolume = volume;
            }

            // adjust volume as percent to what the library volume is
            volume = (int)((float)volume / libraryVolume * 100);

            speaker.setRelativeVolume(volume);
            speaker.updateAbsoluteVolume(libraryVolume);

            // The master is also sent the library volume as a separate request. That call takes
            // the master branch, so the recursion stops after one level.
            setSpeakerVolume(master, master, libraryVolume);
        }
        builder.append("&dmcp.volume=");
        builder.append(volume);
        String url = generateUrlWithSessionId(path, builder.toString());
        Log.i(TAG, "Setting speaker volume for: " + speaker.getName() + " to volume: " + volume);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                Log.i(TAG, "set speaker volume finished");
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_SPEAKER_VOLUME_FINISHED);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_SPEAKER_VOLUME_FAILED,
                        new ErrorCodeBody(errorCode, "set speaker volume failed"));
            }
        });
    }

    /**
     * The shared session takes the new shuffle state only after the server accepts it, and the
     * status update and finished notification follow.
     */
    public void setShuffle(int newState) {
        String path = "/ctrl-int/1/setproperty";
        String queryString = "dacp.shufflestate=" + newState;
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "setting shuffle to: " + newState);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                session.setShuffleStatus(newState);
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session.clone());
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_SHUFFLE_FINISHED, null);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_SHUFFLE_FAILED,
                        new ErrorCodeBody(errorCode, "set shuffle failed"));
            }
        });
    }

    /**
     * The repeat state is sent as an integer, and the session takes it only on success.
     */
    public void setRepeat(int newState) {
        String path = "/ctrl-int/1/setproperty";
        String queryString = "dacp.repeatstate=" + newState;
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "setting repeat to: " + newState);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                session.setRepeatStatus(newState);
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session.clone());
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_REPEAT_FINISHED, null);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_REPEAT_FAILED,
                        new ErrorCodeBody(errorCode, "set repeat failed"));
            }
        });
    }

    public void setVisualizer(boolean newState) {
        String path = "/ctrl-int/1/setproperty";
        // true is sent as 1 and false as 0.
        String queryString = "dacp.visualizer=" + (newState ? 1 : 0);
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "setting visualizer to: " + newState);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                session.setVisualizerOn(newState);
                NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session.clone());
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_VISUALIZER_FINISHED, null);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.SET_VISUALIZER_FAILED,
                        new ErrorCodeBody(errorCode, "set visualizer failed"));
            }
        });
    }

    /**
     * The runner is called on success and on failure, so a failed clear never blocks the action
     * that follows it.
     */
    public void clearCuedMusic(final Runnable runner) {
        String path = "/ctrl-int/1/playqueue-edit";
        String queryString = "command=clear&mode=0x6D61696E";
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "Clearing cued music");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                runner.run();
            }
            @Override
            public void handleError(int errorCode) {
                runner.run();
            }
        });
    }

    /**
     * With up next support, playing a playlist or search now or shuffled first clears the cued
     * music. The cue is sent after the clear has finished, whether the clear succeeded or not.
     */
    public void cueMusic(final CueMusicOptions cueMusic) {
        // when playing a playlist or search now or shuffled with up next support,
        // clear the cued music first
        if ((cueMusic.getPlaylist() != null || cueMusic.getSearchText() != null) &&
            LibraryInformation.getInstance().hasUpNext() &&
            (cueMusic.getUpNextMode() == UpNextMode.PLAY_NOW ||
             cueMusic.getUpNextMode() == UpNextMode.SHUFFLE) ) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    cueMusicFinal(cueMusic);
                }
            };
            clearCuedMusic(runner);
        } else {
            cueMusicFinal(cueMusic);
        }
    }

    public void cueMusicFinal(final CueMusicOptions cueMusic) {
        String path = "/ctrl-int/1/cue";
        // Chooses the endpoint: playqueue-edit with up next, and the plain cue otherwise. A
        // playlist switches to playspec when up next is off, or when it is on and the playlist is
        // a GeniusMixPlaylist.
        if (LibraryInformation.getInstance().hasUpNext()) {
            path = "/ctrl-int/1/playqueue-edit";
        }
        if (cueMusic.getPlaylist() != null &&
            ((LibraryInformation.getInstance().hasUpNext() &&
              cueMusic.getPlaylist() instanceof GeniusMixPlaylist) ||
            !LibraryInformation.getInstance().hasUpNext())) {
            path = "/ctrl-int/1/playspec";
        }
        String queryString = cueMusic.getCueString();
        String url = generateUrlWithSessionId(path, queryString);
        // need to explicitly clear previous with these commands
        if (LibraryInformation.getInstance().hasUpNext() &&
           (cueMusic.getUpNextMode() == UpNextMode.PLAY_NOW || cueMusic.getUpNextMode() == UpNextMode.SHUFFLE)) {
            // With up next support, PLAY_NOW and SHUFFLE must explicitly replace what was queued.
            url += "&clear-previous=1";
        }
        // add the source database when cueing from a non-local database
        if (!LibraryInformation.getInstance().getCurrentDatabase().isLocalDatabase()) {
            // Music from a non-local database names its source database by persistent id.
            url += "&srcdatabase=0x" + IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId());
        }
        Log.i(TAG, "Cueing up some music");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_MUSIC_FINISHED, cueMusic);
                // if we didn't play any music for now then retrieve upnext
                if (cueMusic.getUpNextMode() != UpNextMode.PLAY_NOW) {
                    LibraryCommunicatorService.this.getUpNextSongs();
                }
                // Without up next, a shuffled cue turns shuffle off, waits 500 ms on the callback
                // thread, then turns it on. An unshuffled cue just turns shuffle off.
                if (!LibraryInformation.getInstance().hasUpNext() && cueMusic.shouldShuffle()) {
                    LibraryCommunicatorService.this.setShuffle(ShuffleState.OFF);
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {

                    }
                    LibraryCommunicatorService.this.setShuffle(ShuffleState.ON);
                } else if (!LibraryInformation.getInstance().hasUpNext()) {
                    LibraryCommunicatorService.this.setShuffle(ShuffleState.OFF);
                }
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.CUE_MUSIC_FAILED,
                        new ErrorCodeBody(errorCode, "Cue music failed"));
            }
        });
    }

    /**
     * Seeds a genius playlist from a song using hex ids. With up next support, the id of the new
     * playlist (miid) is used to reload the playlists and send that playlist once found.
     */
    public void createGeniusPlaylistFromSong(final Song song) {
        String path = "/ctrl-int/1/set-genius-seed";
        String queryString = "database-spec='dmap.persistentid:0x" + IdHelper.intToHex(LibraryInformation.getInstance().getCurrentDatabase().getId()) + "'";
        queryString += "&item-spec='dmap.itemid:0x" + IdHelper.intToHex(song.getId()) + "'";
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "creating a genius playlist from song");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                if (!LibraryInformation.getInstance().hasUpNext()) {
                    NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_FROM_SONG_FINISHED);
                } else {
                    // this needs us to force a look up of the newly created genius playlist
                    final int newGeniusPlaylistId = response.getInt("miid");
                    String url = String.format(Locale.ENGLISH,"/databases/%d/containers", LibraryInformation.getInstance().getCurrentDatabase().getId());
                    String path = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist,com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid,dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
                    url = generateUrlWithSessionId(url, path);
                    Log.i(TAG, "Retrieving all local playlists");
                    libraryComm.send(url, new LibraryCommunicator.Handler() {
                        @Override
                        public void handleResponse(LibraryResponse response) {
                            LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                            List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");
                            // The full playlist list is reloaded and announced. The finished
                            // notification carries the new playlist only if its id is present, and
                            // errors on this reload are ignored.
                            database.setPlaylists(objects);
                            NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FINISHED, database.getPlaylists());
                            Playlist playlist = database.getPlaylist(newGeniusPlaylistId);
                            if (playlist != null) {
                                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_FROM_SONG_FINISHED, playlist);
                            }
                        }
                        @Override
                        public void handleError(int errorCode) {} // ignored
                    });
                }
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.CUE_GENIUS_FAILED,
                        new ErrorCodeBody(errorCode, "Cue genius failed"));
            }
        });
    }

    /**
     * Like createGeniusPlaylistFromSong, but seeded from the now-playing session's own database
     * and item ids.
     */
    public void cueGenius(PlayerSession session) {
        String path = "/ctrl-int/1/set-genius-seed";
        String queryString = "database-spec='dmap.persistentid:0x" + IdHelper.intToHex(session.getDatabaseId()) + "'";
        queryString += "&item-spec='dmap.itemid:0x" + IdHelper.intToHex(session.getItemId()) + "'";
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "Cueing up a genius");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                if (!LibraryInformation.getInstance().hasUpNext()) {
                    NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_FINISHED);
                } else {
                    // this needs us to force a look up of the newly created genius playlist
                    final int newGeniusPlaylistId = response.getInt("miid");
                    String url = String.format(Locale.ENGLISH,"/databases/%d/containers", LibraryInformation.getInstance().getCurrentDatabase().getId());
                    String path = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist,com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid,dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
                    url = generateUrlWithSessionId(url, path);
                    Log.i(TAG, "Retrieving all local playlists");
                    libraryComm.send(url, new LibraryCommunicator.Handler() {
                        @Override
                        public void handleResponse(LibraryResponse response) {
                            LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                            List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");
                            database.setPlaylists(objects);
                            NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FINISHED, database.getPlaylists());
                            Playlist playlist = database.getPlaylist(newGeniusPlaylistId);
                            if (playlist != null) {
                                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_FINISHED, playlist);
                            }
                        }
                        @Override
                        public void handleError(int errorCode) {} // ignored
                    });
                }
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.CUE_GENIUS_FAILED,
                        new ErrorCodeBody(errorCode, "Cue genius failed"));
            }
        });
    }

    public void cueGeniusShuffle() {
        // Sends a fixed query with the session id appended. Only success or failure is reported.
        String path = "/ctrl-int/1/genius-shuffle";
        String queryString = "$Q";
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "Cueing up a genius shuffle");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_SHUFFLE_FINISHED);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.CUE_GENIUS_SHUFFLE_FAILED,
                        new ErrorCodeBody(errorCode, "Cue genius failed"));
            }
        });
    }

    public void cueRadioStation(final RadioStation station) {
        String path = "/ctrl-int/1/playspec";
        // Uses radio ids, all by item id: the radio database, the station's genre as container,
        // and the station as item.
        String queryString = "database-spec='dmap.itemid:0x" + IdHelper.intToHex(LibraryInformation.getInstance().getRadioDatabase().getId()) + "'";
        queryString += "&container-spec='dmap.itemid:0x" + IdHelper.intToHex(station.getRadioGenre().getId()) + "'";
        queryString += "&item-spec='dmap.itemId:0x" + IdHelper.intToHex(station.getId()) + "'";

        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "Cueing up station: " + station.getName());
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_RADIO_STATION_FINISHED);
            }
            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(
                        NotificationType.CUE_RADIO_STATION_FAILED,
                        new ErrorCodeBody(errorCode, "Cue radio station failed"));
            }
        });
    }

    public void cueMovie(Movie movie) {
        CueMediaOptions options = new CueMediaOptions(movie);
        cueMedia(options);
    }

    public void cueTVShow(TVShow show) {
        CueMediaOptions options = new CueMediaOptions(show);

        // Only the first play of an episode lowers the series' unviewed count, then it is marked
        // played. These local changes happen before the cue and stay even if it fails.
        if (!show.hasBeenPlayed()) {
            // If they haven't played it yet, then we'll decrement the total unwatched number of episodes.
            if (show.getSeries() != null) {
                show.getSeries().decrementTotalUnviewed();
            }
        }
        show.setHasBeenPlayed(true);

        cueMedia(options);
    }

    public void cuePodcast(Podcast show) {
        CueMediaOptions options = new CueMediaOptions(show);

        if (!show.hasBeenPlayed()) {
            // If they haven't played it yet, then we'll decrement the total unwatched number of episodes.
            if (show.getPodcastSeries() != null) {
                show.getPodcastSeries().decrementTotalUnviewed();
            }
        }
        show.setHasBeenPlayed(true);

        cueMedia(options);
    }

    public void cueClass(CourseClass courseClass) {
        CueMediaOptions options = new CueMediaOptions(courseClass);

        if (!courseClass.hasBeenPlayed()) {
            // If they haven't played it yet, then we'll decrement the total unwatched number of episodes.
            if (courseClass.getCourse() != null) {
                courseClass.getCourse().decrementTotalUnviewed();
            }
        }
        courseClass.setHasBeenPlayed(true);

        cueMedia(options);
    }

    public void cueAudioBook(AudioBook book) {
        CueMediaOptions options = new CueMediaOptions(book);
        cueMedia(options);
    }

    public void cueRental(Rental rental, boolean forcePlayback) {
        // Rentals never start automatically. forcePlayback marks the rental played, updates its
        // expiry locally, and adds force-rental-playback=1 to the cue.
        CueMediaOptions options = new CueMediaOptions(rental, forcePlayback);
        options.setAutoPlay(false);


        if (forcePlayback) {
            rental.setHasBeenPlayed(true);
            rental.updateExpires();
        }
        cueMedia(options);
    }

    public void cueMedia(final CueMediaOptions options) {
        // With up next support, cued music is cleared first, and the media is cued after the clear
        // ends, successfully or not.
        if (LibraryInformation.getInstance().hasUpNext()) {
            Runnable runner = new Runnable() {
                public void run() {
                    cueMediaFinal(options);
                }
            };
            clearCuedMusic(runner);
        } else {
            cueMediaFinal(options);
        }
    }

    public void cueMediaFinal(final CueMediaOptions options) {
        String path = "/ctrl-int/1/playspec";
        // Database and container are named by persistent id in hex, and the item by item id.
        String queryString = "database-spec='dmap.persistentid:0x" + IdHelper.longToHex(options.getDatabaseId()) + "'";
        queryString += "&container-spec='dmap.persistentid:0x" + IdHelper.longToHex(options.getContainerId()) + "'";
        queryString += "&item-spec='dmap.itemId:0x" + IdHelper.intToHex(options.getItemid()) + "'";

        if (options.getForcePlayback()) {
            queryString += "&force-rental-playback=1";
        }

        String url = generateUrlWithSessionId(path, queryString);

        Log.i(TAG, "Cueing up a media");


        libraryComm.send(url, new LibraryCommunicator.Handler() {
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_MEDIA_FINISHED, null);

                Timer timer = new Timer();
                // 500 ms after a successful cue, playback is started if the session still reads
                // PAUSED and the service is still CONNECTED. This runs on a new Timer thread.
                timer.schedule( new TimerTask() {
                    public void run() {
                        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                        if (connectionStatus == ConnectionStatus.CONNECTED && session.getPlayerStatus() == PlayerState.PAUSED) {
                            togglePlayPause();
                        }
                    }
                }, 500 );

            }

            public void handleError(int code) {

                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_MEDIA_FAILED, new CueMediaNetworkErrorBody(code, "Cue media failed", options.getLibraryObject()));
            }
        });
    }

    public void createStationFromItem(PlayerSession session) {
        // Uses the database and item the session is playing.
        createStationFromItem(session.getDatabaseId(), session.getItemId());
    }

    public void createStationFromItem(Song song) {
        // Uses the current library database and the song's id.
        createStationFromItem(LibraryInformation.getInstance().getCurrentDatabase().getId(), song.getId());
    }

    public void createStationFromItem(long databaseId, int itemId) {
        String path = "/ctrl-int/1/add-itunes-radio-station";
        String queryString = "database-spec='dmap.itemId:0x" + IdHelper.longToHex(databaseId) + "'";
        queryString += "&song-spec='dmap.itemId:0x" + IdHelper.intToHex(itemId) + "'";

        String url = generateUrlWithSessionId(path, queryString);

        Log.i(TAG, "Create station from item");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            public void handleResponse(LibraryResponse response) {
                // The stored TunesRadio station list is reset after success, so the next fetch
                // includes the new station.
                LibraryInformation.getInstance().getTunesRadioDatabase().resetLibrary();
                NotificationEmitter.getInstance().emitNotification(NotificationType.CREATE_STATION_FINISHED, null);
            }

            public void handleError(int code) {

                NotificationEmitter.getInstance().emitNotification(NotificationType.CREATE_STATION_FAILED, new ErrorCodeBody(code, "Create Station Failed!"));
            }
        });
    }

    public void cueStationFromTunesRadio(TunesRadioStation station) {
        String path = "/ctrl-int/1/playspec";

        // The int id is widened to long for longToHex. The station id is the container, and no
        // item is given.
        int databaseId = LibraryInformation.getInstance().getTunesRadioDatabase().getId();
        String queryString = "database-spec='dmap.itemId:0x" + IdHelper.longToHex(databaseId) + "'";
        queryString += "&container-spec='dmap.itemId:0x" + IdHelper.intToHex(station.getId()) + "'";

        String url = generateUrlWithSessionId(path, queryString);

        Log.i(TAG, "cueing tunes stations");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_TUNES_STATION_FINISHED, null);
            }

            public void handleError(int code) {

                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_TUNES_STATION_FAILED, new ErrorCodeBody(code, "Create Station Failed!"));
            }
        });
    }

    public void playInTunesDJ(final Song song) {

        Runnable runner = new Runnable() {
            public void run() {
                LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                Playlist playlist = database.getSpecialPlaylist(PlaylistSpecialType.ITUNES_DJ);
                if (playlist != null) {
                    // Query for playing the song from the Tunes DJ playlist; it is built but not sent.
                    String queryString = "database-spec='dmap.persistentid:0x" + IdHelper.longToHex(database.getPersistentId()) + "'";
                    queryString += "&container-spec='dmap.persistentid:0x" + IdHelper.longToHex(song.getPersistentId()) + "'";
                    queryString += "&item-spec='dmap.persistentid:0x" + IdHelper.longToHex(song.getPersistentId()) + "'";
                }
            }
        };

        // The song is added to the DJ list with the DJ failure type for playing. The runner runs
        // only after a successful add.
        addSongToTunesDJ(song, NotificationType.ADD_SONG_TO_TUNES_DJ_FINISHED, NotificationType.PLAY_SONG_IN_TUNES_DJ_FAILED, runner);
    }

    public void addSongToTunesDJ(Song song) {
        addSongToTunesDJ(song, NotificationType.ADD_SONG_TO_TUNES_DJ_FINISHED, NotificationType.ADD_SONG_TO_TUNES_DJ_FAILED, null);
    }


    /**
     * Votes the song into the DJ list by persistent id. On success the given finish type is sent
     * with the song, then the optional runner runs.
     */
    public void addSongToTunesDJ(final Song song, final NotificationType finishType, final NotificationType failedType, final Runnable runOnFinish) {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        String path = "/ctrl-int/1/setproperty";
        String queryString = "com.apple.itunes.jukebox-vote=1&";
        queryString += "database-spec='dmap.persistentid:0x" + IdHelper.longToHex(database.getPersistentId()) + "'&";
        queryString += "item-spec='dmap.persistentid:0x" + IdHelper.longToHex(song.getPersistentId()) + "'";


        String url = generateUrlWithSessionId(path, queryString);

        Log.i(TAG, "Adding " + song.getName() + " to iTunes DJ");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            public void handleResponse(LibraryResponse response) {
                NotificationEmitter.getInstance().emitNotification(finishType, song);
                if (runOnFinish != null) {
                    runOnFinish.run();
                }

            }

            public void handleError(int code) {

                NotificationEmitter.getInstance().emitNotification(failedType, new ErrorCodeBody(code, "Failed to add song to iTunes DJ"));
            }
        });
    }


    /**
     * Handles the five types subscribed in onCreate. The cases can run on whichever thread emits
     * the notification.
     */
    @Override
    public void handleNotification(com.ixrelin.library.notifications.Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case FOUND_LIBRARIES_CHANGED:
                Map<String, Library> foundLibraries = (Map<String, Library>) notification.getBody();
                // The locator reports every library it found. Only an entry under the name being
                // connected continues the connection.
                if (foundLibraries.containsKey(libraryName)) {
                    Log.i(TAG, "Found our library to connect to!");
                    finishConnectingToLibrary(foundLibraries.get(libraryName));
                }
                break;
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
                DisconnectFromLibraryBody body = (DisconnectFromLibraryBody)notification.getBody();
                // The service disconnects only when the body asks it to, and stops itself only
                // when the body also says so. Otherwise the notification is for other listeners.
                if (body.getServiceShouldHandle()) {
                    disconnectFromLibrary(body.getCloseLockscreenControl());
                    if (body.getCloseService()) {
                        stopSelf();
                    }
                }
                break;
            case THEME_UPDATED:
                synchronized (this) {
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                        // Artwork that has not loaded shows a theme-dependent placeholder, so a
                        // theme change resets it and sends the placeholder again. Loaded artwork
                        // is left alone.
                        if (!session.isArtworkLoaded()) {
                            session.resetAlbumArtwork();
                            session = session.clone();
                            NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                            WidgetUpdater.getInstance().handleUpdate(session);
                        }
                    }
                }

                break;
            case SWITCH_DATABASES:

                synchronized (this) {
                    if (connectionStatus == ConnectionStatus.CONNECTED) {

                        LibraryDatabase database = (LibraryDatabase) notification.getBody();
                        // Switching database while connected also saves its id, so the next
                        // connection selects the same database in getDatabases.
                        useDatabaseId = database.getId();
                        LibraryInformation.getInstance().setCurrentDatabase(database);

                        PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
                        dataSource.open();

                        Library dbLibrary = dataSource.getLibrary(libraryName);
                        dbLibrary.setUseDatabaseId(LibraryInformation.getInstance().getCurrentDatabase().getId());
                        dataSource.updateLibrary(dbLibrary);

                        dataSource.close();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Disconnects while keeping the lockscreen control, then reconnects to the same library. It
     * stops without reconnecting when the known library address is outside the current subnet.
     */
    private void rebuildConnection() {

        disconnectFromLibrary(false);
        Log.i(TAG, "Performing the rebuild connection after disconnecting");
        if (libraryName != null) {
            if (libraryComm != null && libraryComm.getLibrary() != null && !NetworkIpHelper.isInCurrentSubnet(this, libraryComm.getLibrary().getAddress())) {
                Log.e(TAG, "WIFI not in same subnet as library");
                return;
            } else {

                startConnectionProcessTo(libraryName);
            }

        }
    }

    /**
     * Any earlier alarm is cancelled, and a new disconnect alarm is set unless a call pause is
     * waiting to resume. A negative "disconnectAfterTime" disables the alarm. The value is in
     * minutes, so 5 fires 300 000 ms later, and 0 fires right away.
     */
    private void handleScreenOff() {
        Log.e(TAG, "Screen turning off!");
        screenOn = false;

        if (screenOffDisconnectPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(screenOffDisconnectPendingIntent);
            screenOffDisconnectPendingIntent = null;
        }

        Log.i(TAG, "Screen off before check: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp));
        if (!onCall || !resumePlayingOnHangUp) {
            int waitTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("disconnectAfterTime", "0"));

            Log.w(TAG, "Handling screen off: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp) + " wait time: " + Integer.toString(waitTime));
            if (waitTime >= 0) {

                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                Intent disconnectIntent = new Intent(this, LibraryCommunicatorService.class);
                disconnectIntent.setAction("screenOffDisconnect");
                screenOffDisconnectPendingIntent = PendingIntent.getService(this, 0, disconnectIntent, 0);
                // RTC_WAKEUP wakes the device to deliver SCREEN_OFF_DISCONNECT, which
                // onStartCommand handles only if still CONNECTED.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ( waitTime * 1000 * 60), screenOffDisconnectPendingIntent);
            }
        }
    }



    /**
     * Cancels the pending screen-off disconnect. If the service is not connected, it asks the UI
     * to rebuild and reconnects, whether or not the app is in the background.
     */
    private void handleScreenOn() {
        screenOn = true;
        if (screenOffDisconnectPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(screenOffDisconnectPendingIntent);
            screenOffDisconnectPendingIntent = null;
        }


        Log.w(TAG, "Screen turning on with connection status: " + connectionStatus.toString());
        if (isInBackground && connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            Log.w(TAG, "Rebuilding connection due to screen turning on!");
            NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);

            rebuildConnection();
        } else if (connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);

            rebuildConnection();
        }
    }

    /**
     * Does not disconnect by itself. It emits the background or foreground disconnect
     * notification, and handleNotification acts on it only if the body asks the service to.
     */
    private void handleScreenOffAction() {
        Log.w(TAG, "Running in screen off: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp));

        if (connectionStatus != ConnectionStatus.NOT_CONNECTED) {
            if (isInBackground) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false), true);
            } else {
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(false, false), true);
            }
        }
    }


    /**
     * Sent through the ThrottledCall, so rapid volume changes reach other receivers through one
     * shared caller instead of as a broadcast each.
     */
    private void notifyOthersOfVolume(final int volume) {

        sendAudioCaller.runDelayedCall(new Runnable() {
            public void run() {

                Intent intent = new Intent("com.ixrelin.retune.intent.volume_changed");
                intent.putExtra("volume", volume);
                sendBroadcast(intent);

            }
        });

    }


    /**
     * Rebuilds after Wi-Fi returns only when not connected, and only if the screen is on or the
     * disconnect wait is 0.
     */
    @Override
    public void wifiConnected() {
        if (connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            int waitTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("disconnectAfterTime", "0"));
            Log.i(TAG, "Checking to see if a connection should be rebuild due to wifi: " + waitTime);
            if (screenOn || waitTime == 0) {
                Log.i(TAG, "Rebuilding connecting due to WIFI connection!");
                NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);
                rebuildConnection();
            }

        }
    }

    /**
     * Disconnects first, then tells the UI, choosing the background or foreground disconnect type.
     * The three-argument body is passed as given.
     */
    @Override
    public void wifiDisconnected() {
        if (connectionStatus != ConnectionStatus.NOT_CONNECTED) {
            Log.i(TAG, "Disconnecting due to WIFI connection");
            if (isInBackground) {
                disconnectFromLibrary(false);
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false, false), true);
            } else {
                disconnectFromLibrary(false);
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(false, false, false), true);
            }
        }
    }
}
