package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.Log;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that sends library control and search requests through LibraryCommunicator and reports
 * each outcome as a NotificationEmitter notification rather than a return value.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {
    public static final String TAG = LibraryCommunicatorService.class.getSimpleName();

    private LibraryCommunicator libraryComm = null;
    private boolean isInBackground = false;
    private boolean updateVolume = true;
    private boolean screenOn = true;
    // Search variables
    private Lock searchLock = new ReentrantLock();
    /**
     * Starts as an empty string rather than null, so the handlers' toString() comparison has a
     * value to work on. It is read under searchLock in every search step and handler.
     */
    private CharSequence currentSearchText = "";
    /**
     * Holds the request most recently sent by a search step. It is set to null when a response for
     * the current text arrives.
     */
    private LibraryRequest currentSearch = null;

    // ==============================================================================
    // Search
    // ==============================================================================
    public void searchSeries() {
        // A ReentrantLock is required here. The skip path below and every response handler call
        // the next search method while still holding the lock, and that method locks it again.
        // Each lock() must be matched by its own unlock() on every return path.
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        Playlist tvShowsPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(5);

        // The chain runs in a fixed order: series, podcast series, courses, episodes, then
        // audiobook albums. When this database has no special playlist 5, series are skipped and
        // the next category starts at once, still under this lock.
        if (tvShowsPlaylist == null) {
            searchPodcastSeries();
            searchLock.unlock();
            return;
        }
        // The search text is URL-encoded and wrapped in * on both sides. For example, "abc"
        // becomes '...:*abc*'.
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", database.getId());
        String query = "meta=dmap.itemname,dmap.itemid,com.apple.itunes.season-num,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&" +
                "type=music&group-type=artists&sort=album&query=('daap.songartist:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+'com.apple.itunes.mediakind:64')";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "searching series for: " + currentSearchText);
        currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // The term captured when the request was sent is compared with the live search
                // text by content, because CharSequence gives no content equality. If the text
                // changed in the meantime, the response is dropped and the chain stops, so only
                // the newest search adds results.
                searchLock.lock();
                // search text not changed
                if (currentSearchTerm != null && currentSearchTerm.toString().equals(currentSearchText.toString())) {
                    // Cleared before the next category is sent, which then stores its own request
                    // here.
                    currentSearch = null;
                    List<LibraryResponse.LibraryResponseObject> records = response.getList(new String[]{
                            "agar",
                            "mlcl",
                            "mlit"});

                    // The index restarts at 0 in every category, so results from different
                    // categories can share an index value.
                    int x = 0;
                    for (LibraryResponse.LibraryResponseObject record : records) {
                        Series series = new Series(record);
                        series.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(series);
                    }
                    // Each category appends to the database's search objects. A copy of the whole
                    // list is emitted so listeners hold a snapshot that later appends do not
                    // change.
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    // The next category is only started after this one's results are stored.
                    // Results therefore arrive one category at a time, in chain order.
                    searchPodcastSeries();
                }
                searchLock.unlock();
            }

            @Override
            public void handleError(int errorCode) {
                // The error path neither takes the lock nor starts the next search. A single
                // failed request ends the whole chain for this text.
                NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_FAILED, new ErrorCodeBody(errorCode, "Failed to search movies."));
            }
        });
        searchLock.unlock();
    }

    public void searchPodcastSeries() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        // A missing special playlist 1 skips podcast series and moves on to courses.
        Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(1);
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

    public void searchCourses() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();

        // A missing special playlist 13 skips courses and moves on to episodes.
        Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(13);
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
                        Course series = new Course(record);
                        series.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(series);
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

    public void searchEpisodes() {
        searchLock.lock();
        final CharSequence currentSearchTerm = currentSearchText;
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        // Episodes are searched as items of the music library playlist rather than as groups. This
        // step has no special-playlist check, and it needs getMusicLibraryPlaylist() to return
        // non-null.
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
                            // Kinds 4 and 7 are requested by the query but have no branch of their
                            // own. They fall through to TVShow, like any other unlisted kind.
                            episode = new TVShow(record);
                        }
                        episode.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(episode);
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED,
                            new ArrayList<>(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
                    // Audiobook albums are the final category.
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
     * Last step of the chain: its handler starts no further search. Unlike the album queries
     * before it, this one sets include-sort-headers=0.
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
                        AudioBookAlbum podcast = new AudioBookAlbum(record);
                        podcast.setIndex(x++);
                        LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(podcast);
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
        String url = "/ctrl-int/1/nextitem";
        url = generateUrlWithSessionId(url, "");
        Log.i(TAG, "Moving to next song!");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // Unlike moveBack, the local session is not touched here; only the finished
                // notification is emitted.
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_FORWARD_FINISHED, null);
            }

            @Override
            public void handleError(int errorCode) {
                NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_FORWARD_FAILED, new ErrorCodeBody(errorCode, "Failed to move forward."));
            }
        });
    }

    public void moveBack() {
        String url = "/ctrl-int/1/previtem";
        url = generateUrlWithSessionId(url, "");
        Log.i(TAG, "Moving back a song!");
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // After the previous-item request succeeds, the local position is reset to 0 and a
                // copy is broadcast before the finished notification.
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

    public void togglePlayPause() {
        String url = "/ctrl-int/1/playpause";
        url = generateUrlWithSessionId(url, "");
        // The local state is flipped before the request is sent, so the notification and widgets
        // react immediately. It is not reverted if the request fails. Only PLAYING and PAUSED
        // swap; any other state is left as it is.
        synchronized (this) {
            PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
            if (session.getPlayerStatus() == PlayerState.PLAYING) {
                session.setPlayerStatus(PlayerState.PAUSED);
            } else if (session.getPlayerStatus() == PlayerState.PAUSED) {
                session.setPlayerStatus(PlayerState.PLAYING);
            }

            // The song time is updated before cloning, so the copy handed out carries it.
            session.updateSongTime(true);
            // A single clone feeds both the notification and the widget update, so both see the
            // same state. It is taken inside the monitor on this.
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
                // Screen-off handling is run again once the toggle is confirmed, but only while in
                // the background with the screen off.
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

    public void moveBack30Seconds() {
        long seekTime;
        PlayerSession session;
        // Cloned under the same monitor togglePlayPause uses. Updating the copy's time below
        // therefore leaves the shared session untouched.
        synchronized (this) {
            session = LibraryInformation.getInstance().getPlayerSession().clone();
        }
        // Nothing is sent while no song is loaded.
        if (session.getSong() != null) {
            // bring the elapsed time of the copy up to date
            session.updateSongTime();
            // Times are in milliseconds, so 30000 is 30 seconds. An elapsed time of 45000 seeks to
            // 15000. An elapsed time of 12000 gives -18000, which is clamped to 0.
            seekTime = session.getElapsed() - 30000L;
            if (seekTime < 0L) {
                seekTime = 0L;
            }
            seek(seekTime);
        }
    }

    /**
     * seekTime is final because the handler reads it. The shared session moves to the new position
     * only after the request succeeds; on failure it stays where it was.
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

    /**
     * Only stores the flag in updateVolume.
     */
    public void setAutoVolumeUpdate(boolean autoUpdate) {
        this.updateVolume = autoUpdate;
    }

    public void getVolume(final boolean emitNotification) {
        String url = "/ctrl-int/1/getproperty";
        String query = "properties=dmcp.volume";

        url = generateUrlWithSessionId(url, query);
        Log.i(TAG, "retrieving volume");
        // emitNotification is passed on to send as well as checked below. A cancelled request only
        // logs and emits no notification.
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
                // Widgets and notifyOthersOfVolume get the new volume even when emitNotification
                // is false.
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

}
