package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.NowPlayingViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that keeps the app connected to a remote music library.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {
	
	public final static String TAG = LibraryCommunicatorService.class.getSimpleName();

	private Timer moveToBackgroundTimer;
	private Timer moveToForegroundTimer;
	private String libraryName = null;
	private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
	private LibraryCommunicator libraryComm = null;
	private int activeActivities = 0;
	private boolean isInBackground = false;
	private boolean tryLocator = false;
	private int useDatabaseId = Integer.MIN_VALUE;
	private boolean shouldDisplayNotification = false;
	private Notification notification = null;
	private RemoteViews contentView = null;
	private RemoteViews bigContentView = null;
	
	/**
	 * Builds the foreground notification with a small and a big layout, both wired to the same
	 * actions. The result is also kept in the notification field. If building throws, whatever
	 * that field already held, possibly null, is returned.
	 */
	private Notification buildNotification() {
		
        Intent resultIntent = new Intent(this, NowPlayingViewActivity.class);
        resultIntent.setFlags(0x20000000 | 0x04000000);

        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        bigContentView = new RemoteViews(getPackageName(), R.layout.custom_big_notification);
        
        // This must run after both RemoteViews exist, because it writes into both of them.
        updateNotificationBar();
        
		Intent backwardService = new Intent(LibraryCommunicatorService.this, LibraryCommunicatorService.class);
		backwardService.setAction("moveBack");
		// All four button intents use request code 0. They still stay separate PendingIntents
		// because their actions differ.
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
        // Tapping the notification opens the now-playing screen without removing the notification.
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.miniicon);
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(false);
		
		// build() and bigContentView are looked up by reflection since they are missing on older platforms
		try {
			Method buildMethod = null;
			try {
				buildMethod = builder.getClass().getMethod("build");
			} catch (NoSuchMethodException ex) {
				Log.e(TAG, "Unable to build notification... No such method...");
			}
			
			if (buildMethod != null) {
				notification = (Notification) buildMethod.invoke(builder);
				try {
					// Fields are matched by name. If no bigContentView field exists, nothing is
					// set and only the small layout is used.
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
				// Fallback used when build() cannot be found on the builder.
				notification = builder.getNotification();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to build notification... Exception thrown: " + ex.getMessage());
		}
        return notification;
	}
	
	/**
	 * Refreshes both layouts from the current player session. contentView and bigContentView must
	 * be non-null before this is called.
	 */
	private void updateNotificationBar() {
		PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
		
		if (session.isArtworkLoaded()) {
			contentView.setImageViewBitmap(R.id.image, session.getAlbumArtwork());
			bigContentView.setImageViewBitmap(R.id.image, session.getMediumAlbumArtwork());
		} else {
			contentView.setImageViewResource(R.id.image, R.drawable.bg_empty_albums_small);
			bigContentView.setImageViewResource(R.id.image, R.drawable.bg_empty_albums_notification_medium);
		}
		
		if (session.getPlayerStatus() == PlayerState.PLAYING) {
			contentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_pause_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_pause_music_widget_holo);
		} else {
			contentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_play_music_widget_holo);
			bigContentView.setImageViewResource(R.id.btn_playpause, R.drawable.ic_play_music_widget_holo);
		}
		
		// Back is re-enabled on every refresh. Without this, a disabled state left over from a
		// radio station would stay after switching to a normal song.
		contentView.setBoolean(R.id.btn_back, "setEnabled", true);
		bigContentView.setBoolean(R.id.btn_back, "setEnabled", true);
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
		
		// Next is disabled on a radio station when one skip or fewer is left. For example, 1 left
		// disables it and 2 left keeps it enabled.
		if (session.isPlayingTunesRadioStation() && session.getRadioSkipsLefts() <= 1) {
			contentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo_disabled);
			bigContentView.setImageViewResource(R.id.btn_next, R.drawable.ic_fastforward_music_widget_holo_disabled);
			contentView.setBoolean(R.id.btn_next, "setEnabled", false);
			bigContentView.setBoolean(R.id.btn_next, "setEnabled", false);
		}
		
		contentView.setTextViewText(R.id.title, session.getSong());
		bigContentView.setTextViewText(R.id.title, session.getSong());
		
		// The small layout has one text line, so it shows the artist and falls back to the album
		// when the artist is null.
		contentView.setTextViewText(R.id.text, session.getArtist() != null ? session.getArtist() : session.getAlbum());
		bigContentView.setTextViewText(R.id.artist, session.getArtist());
		bigContentView.setTextViewText(R.id.album, session.getAlbum());
	}

	public void resetActiveActivities() {
		activeActivities = 0;
	}
	
	/**
	 * Called when an activity goes away. The count is clamped at zero so extra calls cannot push
	 * it negative. At zero, any pending foreground timer is cancelled and, unless already in
	 * background, a check is scheduled 2000 ms later.
	 */
	public void decrementActiveActivies() {
		activeActivities--;
		if (activeActivities < 0) {
			activeActivities = 0;
		}
		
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
						// Both flags are set before the connection check, so they change even when
						// no library is connected.
						setInBackground(true);
						setShouldDisplayNotification(true);
						synchronized (this) {
							if (connectionStatus == ConnectionStatus.CONNECTED && shouldDisplayNotification) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LibraryCommunicatorService.this);
								// Background running counts as enabled when the preference has
								// never been set.
								boolean backgroundEnabled = prefs.getBoolean("runInBackground", true);
								if (backgroundEnabled) {
									WidgetUpdater.getInstance().moveToBackground();
									
									// The foreground notification (id 1) is only shown when a song
									// is loaded; otherwise the notification is closed.
									if (LibraryInformation.getInstance().getPlayerSession().getSong() != null && isInBackground) {
										startForeground(1, buildNotification());
									} else {
										closeNotification();
									}
								} else {
									// With background running turned off, the library is
									// disconnected and the service stops itself.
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
	 * First step of the connect chain: server-info, then login, update, databases and playlists.
	 * Each success starts the next step, and most failures emit a notification and stop the
	 * service.
	 */
	public void getServiceInfo(boolean usedLocator) {
		Log.i(TAG, "Retrieving server information");
		libraryComm.send("/server-info", new LibraryCommunicator.Handler() {

			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Got a response for server info.  Just ignoreing it as we do not do anything with it right now");
				PairedLibraryDataSource datasource = new PairedLibraryDataSource(LibraryCommunicatorService.this);
				datasource.open();
				
				Library library = datasource.getLibrary(libraryName);
				
				String retrievedLibraryName = response.getString("minm"); 
				boolean possibleLibraryMisMatch = false;
				
				// The stored name is replaced only while it still equals the "unknown" placeholder
				// string.
				if (library.getLibraryName().equals(getString(R.string.unknown))) {
					LibraryInformation.getInstance().getLibrary().setLibraryName(retrievedLibraryName);
					
					library.setLibraryName(retrievedLibraryName);
					datasource.updateLibrary(library);
					
					NotificationEmitter.getInstance().emitNotification(NotificationType.SERVER_INFO_FINISHED, library);
				}
				
				// When the locator was not used, login gets permission to fall back to the locator
				// if it fails.
				if (!usedLocator) {
					possibleLibraryMisMatch = true;
				}
				
				//Determine if it is itunes 11 and set the up next feature accordingly
				int version = response.getInt("mpro");
				// Versions above 131080 enable up next. Below 131080, ceVO and msal decide play
				// queue support. Exactly 131080 gets neither.
				boolean isItunes11 = version > 131080;
				LibraryInformation.getInstance().setUpNext(isItunes11);

				//Determine if the play queue is supported based on response
				boolean supportsPlayQueue = false;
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
				// An error of -2 allows one locator attempt. tryLocator is cleared first, so a
				// second -2 disconnects instead of looping.
				if (errorCode == -2) {
					if (tryLocator) {
						tryLocator = false;
						startLocatorProcess();
					} else {
						NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FAILED, new ErrorCodeBody(-10, ""));
						disconnectFromLibrary(true);
					}
				} else {
					NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SERVER_INFO_FAILED, new ErrorCodeBody(errorCode, ""));
					LibraryCommunicatorService.this.stopSelf();
				}
			}

		});
		
	}
	
	public void performLogin(final boolean retryIfPairedFalied) {
		String guid = libraryComm.getLibrary().getPairingGuid();
		// The pairing GUID is inserted after a literal "0x" prefix. An English locale keeps the
		// formatting independent of the device settings.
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
				// A 503 is retried through the locator only when the caller allowed it. Every
				// other failure stops the service.
				if (errorCode == 503 && retryIfPairedFalied) {
					startLocatorProcess();
				} else {
					NotificationEmitter.getInstance().emitNotification(NotificationType.LOGIN_FAILED, new ErrorCodeBody(errorCode, ""));
					LibraryCommunicatorService.this.stopSelf();
				}
			}

		});
	}
	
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
				// An update failure is reported with the same notification type as a login
				// failure.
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
				List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");
				
				// An empty list leaves any previously set databases in place.
				if (objects.size() > 0) {
					LibraryInformation.getInstance().setDatabases(objects);
				}
				
				PairedLibraryDataSource datasource = new PairedLibraryDataSource(LibraryCommunicatorService.this);
				datasource.open();
				Library dbLibrary = datasource.getLibrary(libraryName);
				
				// A stored id of 0 means no preference. A stored id is only used if that database
				// appears in the fetched list.
				int useDatabaseId = dbLibrary.getUseDatabaseId();
				if (useDatabaseId != 0 && LibraryInformation.getInstance().getDatabase(useDatabaseId) != null) {
					LibraryInformation.getInstance().setCurrentDatabase(LibraryInformation.getInstance().getDatabase(useDatabaseId));
				}
				// The database actually chosen is written back, so the next connection starts on
				// it. This requires a current database to be set.
				dbLibrary.setUseDatabaseId(LibraryInformation.getInstance().getCurrentDatabase().getId());
				datasource.updateLibrary(dbLibrary);
				datasource.close();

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
				
				// The connection counts as finished once playlists arrive. Artists, albums and the
				// special lists below are still loading after that.
				connectionStatus = ConnectionStatus.CONNECTED;
				NotificationEmitter.getInstance().emitNotification(NotificationType.LIBRARY_CONNECTION_FINISHED, null, true);

				updatePlayerStatus();
				
				getAllArtists();
				
				getAllAlbums();
				
				// Each extra list is fetched only when the matching special playlist exists in
				// this database.
				if (database.getSpecialPlaylist(5) != null) {
					getAllSeries();
				}
				
				if (database.getSpecialPlaylist(1) != null) {
					getAllPodcastSeries();
				}
				
				if (database.getSpecialPlaylist(13) != null) {
					getAllCourses();
				}
				
				if (database.getSpecialPlaylist(7) != null) {
					getAllAudioBookAlbums();
				}
			}

			@Override
			public void handleError(int errorCode) {
				Log.e(TAG, "Error while retrieving playlists");
				// When a non-local database fails, its stored id is reset to 0 so the next
				// connection does not pick it again.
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
						// The fallback retries on the local database with false. A failure there
						// reaches the else branch and stops the service, so at most one fallback
						// happens.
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

	/**
	 * Convenience overload that passes false as the second argument.
	 */
	public void getSongsForPlaylist(Playlist playlist) {
		getSongsForPlaylist(playlist, false);
	}
}
