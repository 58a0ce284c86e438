package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.util.Log;
import com.ixrelin.library.net.NetworkIpHelper;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.threading.ThrottledCall;
import com.ixrelin.retune.data.AudioBook;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.CueMediaOptions;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.Rental;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.CueMediaNetworkErrorBody;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {

    public static final String TAG = LibraryCommunicatorService.class.getSimpleName();


    private String libraryName = null;

    private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
    private LibraryCommunicator libraryComm = null;
    private boolean isInBackground = false;
    private boolean resumePlayingOnHangUp = false;
    private PendingIntent screenOffDisconnectPendingIntent;

    private boolean screenOn = true;
    private boolean onCall = false;
    /**
     * Starts at Integer.MIN_VALUE. Its only assignment here is on SWITCH_DATABASES.
     */
    private int useDatabaseId = Integer.MIN_VALUE;

    private Notification notification = null;


    public void cueTVShow(TVShow show) {
        CueMediaOptions options = new CueMediaOptions(show);

        // The unviewed count drops only on the first cue. The played flag is set right after, so
        // cueing the same episode again leaves the count alone. A missing series still gets the
        // flag set.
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

        // The same once-only decrement as for TV shows, against the podcast series.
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

        // The same once-only decrement as for TV shows, against the course.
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
        CueMediaOptions options = new CueMediaOptions(rental, forcePlayback);
        // Auto-play is turned off for every rental, forced or not.
        options.setAutoPlay(false);


        // Only a forced playback marks the rental as played and updates its expiry. Otherwise it
        // is cued unchanged.
        if (forcePlayback) {
            rental.setHasBeenPlayed(true);
            rental.updateExpires();
        }
        cueMedia(options);
    }

    public void cueMedia(final CueMediaOptions options) {
        if (LibraryInformation.getInstance().hasUpNext()) {
            Runnable runner = new Runnable() {
                public void run() {
                    cueMediaFinal(options);
                }
            };
            // When an Up Next queue exists, the cue is handed to clearCuedMusic as a callback
            // instead of being sent directly, so the playspec request is not issued here.
            clearCuedMusic(runner);
        } else {
            cueMediaFinal(options);
        }
    }

    /**
     * Builds a playspec request from the database, container and item ids in hex. The callback
     * checks the connection status and player state after 500 ms and, if still connected and
     * paused, toggles to playing.
     */
    public void cueMediaFinal(final CueMediaOptions options) {
        String path = "/ctrl-int/1/playspec";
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

                // A fresh Timer is created for every successful cue. The delayed check reads the
                // session as it stands 500 ms later, not at response time.
                Timer timer = new Timer();
                timer.schedule( new TimerTask() {
                    public void run() {
                        LibraryInformation library = LibraryInformation.getInstance();
                        PlayerSession session = library.getPlayerSession();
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
        createStationFromItem(session.getDatabaseId(), session.getItemId());
    }

    public void createStationFromItem(Song song) {
        createStationFromItem(LibraryInformation.getInstance().getCurrentDatabase().getId(), song.getId());
    }

    public void createStationFromItem(long databaseId, int itemId) {
        String path = "/ctrl-int/1/add-itunes-radio-station";
        // Both specs use dmap.itemId, unlike cueMediaFinal, which uses dmap.persistentid.
        String queryString = "database-spec='dmap.itemId:0x" + IdHelper.longToHex(databaseId) + "'";
        queryString += "&song-spec='dmap.itemId:0x" + IdHelper.intToHex(itemId) + "'";

        String url = generateUrlWithSessionId(path, queryString);

        Log.i(TAG, "Create station from item");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            public void handleResponse(LibraryResponse response) {
                // The cached radio database is reset before listeners hear the station was
                // created.
                LibraryInformation.getInstance().getTunesRadioDatabase().resetLibrary();
                NotificationEmitter.getInstance().emitNotification(NotificationType.CREATE_STATION_FINISHED, null);
            }

            public void handleError(int code) {

                NotificationEmitter.getInstance().emitNotification(NotificationType.CREATE_STATION_FAILED, new ErrorCodeBody(code, "Create Station Failed!"));
            }
        });
    }

    public void cueStationFromTunesRadio(TunesRadioStation stations) {
        String path = "/ctrl-int/1/playspec";

        // The int id is widened to long for longToHex.
        int databaseId = LibraryInformation.getInstance().getTunesRadioDatabase().getId();
        String queryString = "database-spec='dmap.itemId:0x" + IdHelper.longToHex(databaseId) + "'";
        queryString += "&container-spec='dmap.itemId:0x" + IdHelper.intToHex(stations.getId()) + "'";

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
                Playlist playlist = database.getSpecialPlaylist(2);
                if (playlist != null) {
                    // Query for playing the song from the Tunes DJ playlist; it is built but not sent.
                    String queryString = "database-spec='dmap.persistentid:" + IdHelper.longToHex(database.getPersistentId()) + "'";
                    queryString += "&container-spec='dmap.persistentid:0x" + IdHelper.longToHex(song.getPersistentId()) + "'";
                    queryString += "&item-spec='dmap.persistentid:0x" + IdHelper.longToHex(song.getPersistentId()) + "'";
                }
            }
        };

        addSongToTunesDJ(song, NotificationType.ADD_SONG_TO_TUNES_DJ_FINISHED, NotificationType.PLAY_SONG_IN_TUNES_DJ_FAILED, runner);
    }

    public void addSongToTunesDJ(Song song) {
        addSongToTunesDJ(song, NotificationType.ADD_SONG_TO_TUNES_DJ_FINISHED, NotificationType.ADD_SONG_TO_TUNES_DJ_FAILED, null);
    }


    /**
     * Sets the jukebox vote property on the song by persistent id. runOnFinish runs only on
     * success, after the finish notification is emitted.
     */
    public void addSongToTunesDJ(final Song song, final NotificationType finishType, final NotificationType failedType, final Runnable runOnFinish) {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        String path = "/ctrl-int/1/setproperty";
        String queryString = "com.apple.itunes.jukebox-vote=1&";
        queryString += "database-spec='dmap.persistentid:" + IdHelper.longToHex(database.getPersistentId()) + "'&";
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


    @Override
    public void handleNotification(com.ixrelin.library.notifications.Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case FOUND_LIBRARIES_CHANGED:
                // The connection finishes only once the library we are waiting for by name appears
                // in the found set.
                Map<String, Library> foundLibraries = (Map<String, Library>) notification.getBody();
                if (foundLibraries.containsKey(libraryName)) {
                    Log.i(TAG, "Found our library to connect to!");
                    finishConnectingToLibrary(foundLibraries.get(libraryName));
                }
                break;
            case DISCONNECT_IN_BACKGROUND:
            case DISCONNECT_FROM_LIBRARY:
                DisconnectFromLibraryBody body = (DisconnectFromLibraryBody)notification.getBody();
                // The service acts only when the body says it should handle the disconnect.
                // stopSelf comes after the disconnect, so the library is released before the
                // service stops.
                if (body.getServiceShouldHandle()) {
                    disconnectFromLibrary(body.getCloseLockscreenControl());
                    if (body.getCloseService()) {
                        stopSelf();
                    }
                }
                break;
            case THEME_UPDATED:
                // Synchronized on the service, like SWITCH_DATABASES, so the connected check and
                // the session work are not interleaved between these cases.
                synchronized (this) {
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
                        if (!session.isArtworkLoaded()) {
                            session.resetAlbumArtwork();
                            // Listeners and the widget receive a clone, not the live session
                            // object.
                            session = session.clone();
                            NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                            WidgetUpdater.getInstance().handleUpdate(session);
                        }
                    }
                }

                break;
            case SWITCH_DATABASES:

                synchronized (this) {
                    // A database switch is ignored unless connected.
                    if (connectionStatus == ConnectionStatus.CONNECTED) {

                        LibraryDatabase lib = (LibraryDatabase) notification.getBody();
                        // Kept both in memory and on the stored paired-library record, so the
                        // choice is saved in the database.
                        useDatabaseId = lib.getId();
                        LibraryInformation.getInstance().setCurrentDatabase(lib);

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
     * The existing connection is always dropped first. With no library name, nothing reconnects.
     */
    private void rebuildConnection() {

        disconnectFromLibrary(false);
        Log.i(TAG, "Performing the rebuild connection after disconnecting");
        if (libraryName != null) {
            // The reconnect is abandoned when the known library address is outside the current
            // Wi-Fi subnet. With no communicator or library yet, it goes ahead by name.
            if (libraryComm != null && libraryComm.getLibrary() != null && !NetworkIpHelper.isInCurrentSubnet(this, libraryComm.getLibrary().getAddress())) {
                Log.e(TAG, "WIFI not in same subnet as library");
                return;
            } else {

                startConnectionProcessTo(libraryName);
            }

        }
    }

    private void handleScreenOff() {
        Log.e(TAG, "Screen turning off!");
        screenOn = false;

        // Any earlier disconnect alarm is cancelled first, so at most one is ever pending.
        if (screenOffDisconnectPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(screenOffDisconnectPendingIntent);
            screenOffDisconnectPendingIntent = null;
        }

        Log.i(TAG, "Screen off before check: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp));
        // The disconnect timer is skipped only when a call is in progress and playback is set to
        // resume on hang-up.
        if (!onCall || !resumePlayingOnHangUp) {
            // Minutes to wait, read from a string preference defaulting to "0". A value that is
            // not a plain integer makes parseInt throw NumberFormatException.
            int waitTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("disconnectAfterTime", "0"));

            Log.w(TAG, "Handling screen off: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp) + " wait time: " + Integer.toString(waitTime));
            // A negative wait time disables the timed disconnect. Zero fires it at once.
            if (waitTime >= 0) {

                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                Intent i1 = new Intent(this, LibraryCommunicatorService.class);
                i1.setAction("screenOffDisconnect");
                // The alarm restarts this service with the "screenOffDisconnect" action.
                screenOffDisconnectPendingIntent = PendingIntent.getService(this, 0, i1, 0);
                // Minutes are converted to milliseconds, e.g. "5" gives 5 * 1000 * 60 = 300000 ms
                // after now.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ( waitTime * 1000 * 60), screenOffDisconnectPendingIntent);
            }
        }
    }



    private void handleScreenOn() {
        screenOn = true;
        if (screenOffDisconnectPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(screenOffDisconnectPendingIntent);
            screenOffDisconnectPendingIntent = null;
        }


        Log.w(TAG, "Screen turning on with connection status: " + connectionStatus.toString());
        // Both branches do the same thing. A rebuild happens only when not connected, whether or
        // not the app is in the background.
        if (isInBackground && connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            Log.w(TAG, "Rebuilding connection due to screen turning on!");
            NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);

            rebuildConnection();
        } else if (connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);

            rebuildConnection();
        }
    }

    private void handleScreenOffAction() {
        Log.w(TAG, "Running in screen off: " + Boolean.toString(onCall) + " resumePlaying: " + Boolean.toString(resumePlayingOnHangUp));

        // Nothing is emitted when already disconnected. The notification type depends on whether
        // the app is in the background.
        if (connectionStatus != ConnectionStatus.NOT_CONNECTED) {
            if (isInBackground) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false), true);
            } else {
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(false, false), true);
            }
        }
    }


    private ThrottledCall sendAudioCaller;


    private void notifyOthersOfVolume(final int volume) {

        // The volume broadcast goes through sendAudioCaller's delayed call rather than being sent
        // immediately. The value is captured when this method is called.
        sendAudioCaller.runDelayedCall(new Runnable() {
            public void run() {

                Intent intent = new Intent("com.ixrelin.retune.intent.volume_changed");
                intent.putExtra("volume", volume);
                sendBroadcast(intent);

            }
        });

    }


    @Override
    public void wifiConnected() {
        if (connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            int waitTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("disconnectAfterTime", "0"));
            Log.i(TAG, "Checking to see if a connection should be rebuild due to wifi: " + waitTime);
            // After Wi-Fi returns, the connection is rebuilt only if the screen is on or the
            // disconnect wait time is "0".
            if (screenOn || waitTime == 0) {
                Log.i(TAG, "Rebuilding connecting due to WIFI connection!");
                NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);
                rebuildConnection();
            }

        }
    }

    @Override
    public void wifiDisconnected() {
        if (connectionStatus != ConnectionStatus.NOT_CONNECTED) {
            Log.i(TAG, "Disconnecting due to WIFI connection");
            // The service disconnects itself before emitting, and uses the three-argument body in
            // both cases.
            if (isInBackground) {
                disconnectFromLibrary(false);
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false, false), true);
            } else {
                disconnectFromLibrary(false);
                NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_FROM_LIBRARY, new DisconnectFromLibraryBody(false, false, false), true);
            }
        }
    }

    /**
     * Hands bound clients the running service instance so they can call its methods directly.
     */
    public class LibraryCommunicatorServiceBinder extends Binder {
        public LibraryCommunicatorService getService() {
            return LibraryCommunicatorService.this;
        }
    }
}
