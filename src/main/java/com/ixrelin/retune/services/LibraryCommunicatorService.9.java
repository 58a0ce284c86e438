package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.Log;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.CueMediaOptions;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.GeniusMixPlaylist;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.RadioStation;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.Speaker;
import com.ixrelin.retune.data.enums.ShuffleState;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sends control requests to the connected library through libraryComm and reports each outcome by
 * emitting a FINISHED or a FAILED notification. Local state in LibraryInformation changes only
 * inside the success handlers, never when a request is sent.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>,
        WifiConnectionHelper.WifiConnectionListener {

    public final static String TAG = LibraryCommunicatorService.class.getSimpleName();

    /**
     * Starts as null, so it must be assigned before any request method is called. Every method
     * here dereferences it without a check.
     */
    private LibraryCommunicator libraryComm = null;

    /**
     * Clamps the volume to 0..100 before sending, so 120 is sent as 100 and -5 as 0. The clamped
     * value is also what listeners and widgets receive.
     */
    public void setVolume(int volume, boolean updateLibraryVolume) {
        if (volume > 100) volume = 100;
        else if (volume < 0) volume = 0;

        // Holds the clamped value in a variable the anonymous handler below can capture, because
        // volume itself is reassigned by the clamp.
        final int finalVolume = volume;
        String path = "/ctrl-int/1/setproperty";
        String queryString = "dmcp.volume=" + finalVolume;
        String url = generateUrlWithSessionId(path, queryString);
        Log.i(TAG, "setting volume to: " + volume);
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // The stored library volume changes only when the caller asks for it. Widgets and
                // the notifications below still update on every successful response.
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

    /**
     * Stores the speakers from the response and works out which ones are active. Listeners receive
     * the full speaker list, not only the active ones.
     */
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
                // Read once before the loop, so every speaker in this response is judged against
                // the same mode.
                boolean isTunes11 = LibraryInformation.getInstance().hasUpNext();
                boolean isPlayingVideo = LibraryInformation.getInstance().getPlayerSession().isVideo();
                List<Speaker> speakers = LibraryInformation.getInstance().getSpeakers();
                List<Speaker> activeSpeakers = new ArrayList<>();
                for (Speaker speaker : speakers) {
                    // while playing video with up next support, only the current video device counts as active
                    if (isTunes11 && isPlayingVideo) {
                        // Resets the flag the library reported, so a speaker that is not the video
                        // device ends up inactive even if the response marked it active.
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
                    // Example: with one active speaker and a library volume of 40, the speaker
                    // gets absolute 40 and relative 100.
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
     * Builds a comma-separated id list with no trailing comma, for example "speaker-id=0,0x"
     * followed by the hex of the next id. An empty list sends just "speaker-id=".
     */
    public void setSpeakers(List<Speaker> speakers) {
        String path = "/ctrl-int/1/setspeakers";
        StringBuilder builder = new StringBuilder();
        builder.append("speaker-id=");
        for (int x = 0; x < speakers.size(); x++) {
            Speaker speaker = speakers.get(x);
            // Id 0 is written as a bare "0" rather than in 0x form.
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

    /**
     * The master speaker sets the library volume itself. Any other speaker's volume is sent as a
     * percentage of the current library volume.
     */
    public void setSpeakerVolume(Speaker speaker, Speaker master, int volume) {
        String path = "/ctrl-int/1/setproperty";
        StringBuilder builder = new StringBuilder();
        String speakerId = IdHelper.unsignedLongAsString(speaker.getId());
        // This branch also ends the recursive call from the other branch, because that call passes
        // master as both arguments.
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

            // adjust volume as percent to what the library volume is
            volume = (int)((float)volume / libraryVolume * 100);

            speaker.setRelativeVolume(volume);
            speaker.updateAbsoluteVolume(libraryVolume);

            // Re-sends the library volume through the master branch. That request goes out before
            // this speaker's own request, built below.
            setSpeakerVolume(master, master, libraryVolume);
        }
        // By this point volume is either the absolute value (master) or the converted percentage
        // (other speakers).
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
     * The new state is sent as given and copied into the player session only after the library
     * accepts it. UPDATE_PLAYER_STATUS is emitted before SET_SHUFFLE_FINISHED.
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
     * Follows the same pattern as setShuffle: the session's repeat state changes only on success,
     * and the status update is emitted before the finished notification.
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
        // The boolean is sent as 1 or 0.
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
     * The runner is called whether the clear succeeds or fails, so the follow-up step always runs.
     * The runner must not be null.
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
     * The clear must finish before the cue is sent. This is why cueMusicFinal runs from the
     * clear's callback rather than right after clearCuedMusic returns.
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

    /**
     * Chooses the endpoint by library capability. It uses cue without up next and playqueue-edit
     * with it. Playlists switch to playspec, except non-Genius-Mix playlists on libraries that
     * support up next.
     */
    public void cueMusicFinal(final CueMusicOptions cueMusic) {
        String path = "/ctrl-int/1/cue";
        if (LibraryInformation.getInstance().hasUpNext()) {
            path = "/ctrl-int/1/playqueue-edit";
        }
        if (cueMusic.getPlaylist() != null &&
            ((LibraryInformation.getInstance().hasUpNext() &&
              cueMusic.getPlaylist() instanceof GeniusMixPlaylist) ||
            !LibraryInformation.getInstance().hasUpNext())) {
            path = "/ctrl-int/1/playspec";
        }
        // Parameters appended below go after the cue string, so the cue string must not end with a
        // dangling separator.
        String queryString = cueMusic.getCueString();
        String url = generateUrlWithSessionId(path, queryString);
        // need to explicitly clear previous with these commands
        if (LibraryInformation.getInstance().hasUpNext() &&
           (cueMusic.getUpNextMode() == UpNextMode.PLAY_NOW || cueMusic.getUpNextMode() == UpNextMode.SHUFFLE)) {
            url += "&clear-previous=1";
        }
        // add the source database when cueing from a non-local database
        if (!LibraryInformation.getInstance().getCurrentDatabase().isLocalDatabase()) {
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
                // Without up next, shuffle is set on the library after cueing. Turning it off and
                // then on lets a shuffled cue take a fresh shuffle. A cue that should not shuffle
                // ends with shuffle off.
                if (!LibraryInformation.getInstance().hasUpNext() && cueMusic.shouldShuffle()) {
                    LibraryCommunicatorService.this.setShuffle(ShuffleState.OFF);
                    try {
                        // Blocks the thread running this handler for about half a second. Since
                        // setShuffle only sends, this just spaces out the two requests.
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
     * Without up next, the finished notification carries no body. With up next, the response's
     * miid is the new playlist's id, and that playlist is looked up in a reloaded playlist list.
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
                    final int newGeniusPlaylist = response.getInt("miid");
                    String url = String.format(Locale.ENGLISH,"/databases/%d/containers", LibraryInformation.getInstance().getCurrentDatabase().getId());
                    String path = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist,com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid,dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
                    url = generateUrlWithSessionId(url, path);
                    Log.i(TAG, "Retrieving all local playlists");
                    libraryComm.send(url, new LibraryCommunicator.Handler() {
                        @Override
                        public void handleResponse(LibraryResponse response) {
                            LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
                            List<LibraryResponse.LibraryResponseObject> objects = response.getList("mlit");
                            // Replaces the current database's playlists with the fresh list before
                            // the new id is looked up.
                            database.setPlaylists(objects);
                            NotificationEmitter.getInstance().emitNotification(NotificationType.GET_PLAYLISTS_FINISHED, database.getPlaylists());
                            Playlist playlist = database.getPlaylist(newGeniusPlaylist);
                            // When the new id is not in the reloaded list, or the reload fails, no
                            // finished notification is emitted for this request.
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
     * Behaves like createGeniusPlaylistFromSong, but takes the seed from the session's database
     * and item ids. It emits CUE_GENIUS_FINISHED, with the playlist as body when up next is
     * supported.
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
                    final int newGeniusPlaylist = response.getInt("miid");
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
                            Playlist playlist = database.getPlaylist(newGeniusPlaylist);
                            if (playlist != null) {
                                NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_GENIUS_FINISHED, playlist);
                            }
                        }
                        // A failed reload is ignored, so with up next neither CUE_GENIUS_FINISHED
                        // nor CUE_GENIUS_FAILED is emitted.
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
     * The query string is passed through as it stands.
     */
    public void cueGeniusShuffle() {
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

    /**
     * A station is addressed through three ids: the radio database, the station's genre as the
     * container, and the station itself as the item.
     */
    public void cueRadioStation(final RadioStation station) {
        String path = "/ctrl-int/1/playspec";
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

    /**
     * Movies go through the generic media path rather than cueMusic, so none of the clear or
     * shuffle handling above applies.
     */
    public void cueMovie(Movie movie) {
        CueMediaOptions options = new CueMediaOptions(movie);
        cueMedia(options);
    }

}
