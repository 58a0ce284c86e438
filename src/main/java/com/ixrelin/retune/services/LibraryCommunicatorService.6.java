package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.Log;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryRadioDatabase;
import com.ixrelin.retune.data.LibraryTunesRadioDatabase;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import java.util.List;
import java.util.Locale;

/**
 * The lint check is suppressed because the log lines use String.format without a Locale. Those
 * calls format only %s values.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {

    /**
     * The simple class name is used as the tag for every log line of this service.
     */
    public static final String TAG = LibraryCommunicatorService.class.getSimpleName();

    /**
     * Must be assigned before any request method is called; every request dereferences it without
     * a check, so a null value throws NullPointerException before any notification is emitted.
     */
    private LibraryCommunicator libraryComm = null;

    /**
     * Requests the albums whose composer matches composer's name, stores them with sort headers on
     * composer, and emits GET_ALBUMS_FOR_COMPOSER_FINISHED. When getSongsToo is true, it then
     * requests the composer's songs.
     */
    public void getAlbumsForComposer(final Composer composer, boolean getSongsToo) {

        // Prepare the URL and retrieve albums.
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups",
                LibraryInformation.getInstance().getCurrentDatabase().getId());
        // Inside the query, the parenthesised comma-separated mediakind terms are alternatives and
        // '+' joins terms that must all hold. The 'daap.songalbum!:' term excludes items whose
        // album is empty.
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased," +
                "dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1" +
                "&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:'" +
                "+'daap.songcomposer:" + UrlHelper.encodeUrl(composer.getName()) + "')";
        // The path holds only the query part, without a leading '?'. The returned string replaces
        // url and is the one that gets sent.
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving albums for composer: " + composer.getName());

        // This copy exists so the anonymous handler can read the flag; only final or effectively
        // final locals can be captured.
        final boolean finalGetSongsToo = getSongsToo;
        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {

                // Store album information
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"agal", "mlcl", "mlit"});
                // The sort headers sit under mshl in the same agal container as the items. They
                // are only returned because the request sets include-sort-headers=1.
                List<LibraryResponse.LibraryResponseObject> sortHeaders = response.getList(new String[]{"agal", "mshl", "mlit"});
                composer.setAlbums(objects, sortHeaders);
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_COMPOSER_FINISHED, composer);

                // Get songs too
                if (finalGetSongsToo) getSongsForComposer(composer);
            }

            @Override
            public void handleError(int errorCode) {
                // On failure only a notification carrying the error code is emitted. Nothing on
                // composer is changed, so previously stored albums remain.
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_COMPOSER_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve albums for composer."));
            }
        });

    }

    /**
     * Lists the composer's songs from the music library playlist, sorted by album, and stores them
     * on composer.
     */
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
                // The "album" argument matches the sort=album order requested above.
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

    /**
     * Lists the songs of one album by one composer and stores them on that album.
     */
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
                // The songs are stored on the album rather than on the composer, and the album is
                // the notification body.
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
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers", database.getId());
        // Genres are the containers of the radio database, so no item query or type filter is sent
        // here.
        String path = "meta=dmap.itemname,dmap.itemcount,dmap.itemid,com.apple.itunes.cloud-id," +
                "dmap.downloadstatus,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist," +
                "com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid," +
                "dmap.editcommandssupported,com.apple.itunes.jukebox-current,daap.songcontentdescription";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all radio genres!");

        libraryComm.send(url, new LibraryCommunicator.Handler() {
            @Override
            public void handleResponse(LibraryResponse response) {
                // This reads the radio database again when the response arrives instead of using
                // the one from request time. If the radio database is replaced in between, the
                // genres are stored on the new one.
                LibraryRadioDatabase database = LibraryInformation.getInstance().getRadioDatabase();

                // Store all radio genres
                List<LibraryResponse.LibraryResponseObject> objects = response.getList(new String[]{"aply", "mlcl", "mlit"});
                response.getList(new String[]{"aply", "mshl", "mlit"});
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

    /**
     * Lists the stations of one radio genre and stores them on radioGenre.
     */
    public void getStationsForRadioGenre(final RadioGenre radioGenre) {
        LibraryRadioDatabase database = LibraryInformation.getInstance().getRadioDatabase();
        // The genre's own id serves as the container id, because stations are items of the genre
        // container listed by getAllRadioGenres.
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                radioGenre.getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum," +
                "com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video," +
                "daap.songdisabled,com.apple.itunes.mediakind,daap.songdescriptiontype=music";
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
        // This is captured as final so the response is stored on the database that was current
        // when the request was built, even if the current database changes before the reply.
        final LibraryTunesRadioDatabase database = LibraryInformation.getInstance().getTunesRadioDatabase();
        // Stations are read as containers of the tunes radio database under the aply key, in the
        // same way as radio genres.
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
        // Lists the movie items sorted by name together with sort headers, and stores both on the
        // current database.
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        // The database must contain this special playlist; the result is dereferenced at getId
        // without a null check.
        Playlist moviePlaylist = database.getSpecialPlaylist(4);

        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(),
                moviePlaylist.getId());
        String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid," +
                "com.apple.tunes.has-video&type=music&sort=name&include-sort-headers=1";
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

    /**
     * Lists the rentals from the special playlist sorted by release date. The query limits items
     * to the two listed mediakind values.
     */
    public void getAllRentals() {
        final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        // As with movies, a missing special playlist throws NullPointerException when the URL is
        // built.
        Playlist rentalsPlaylist = database.getSpecialPlaylist(10);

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
        // Groups the items with the mediakind value below by artist and stores the groups as
        // series. On success it continues with getAllTVShows.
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

                // The artists group-type is read under agar rather than agal. The first key of the
                // path must match the group-type sent in the request.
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
     * Reads every episode item of the same mediakind from the music library playlist and stores
     * them on the database. It runs after getAllSeries succeeds and can also be called on its own.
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
        // Groups items of the four listed mediakinds that have a non-empty album into albums, and
        // stores them as podcast series with sort headers.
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
                        database.getSeries());
            }

            @Override
            public void handleError(int errorCode) {
                Log.w(TAG, "Failed to retrieve all series");
                NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_PODCAST_SERIES_FAILED,
                        new ErrorCodeBody(errorCode, "Failed to retrieve all podcast series"));

            }
        });

    }

}
