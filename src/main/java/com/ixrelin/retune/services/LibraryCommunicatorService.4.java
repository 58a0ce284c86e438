package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.List;
import java.util.Locale;

/**
 * Bridges the UI and the library server. Each request method builds a path and query from the
 * current database or player session, sends it through libraryComm, and reports the outcome as a
 * NotificationType event. In this class the shared PlayerSession is only changed while holding
 * this service's monitor. All formats pass Locale.ENGLISH so the numbers in URLs stay in ASCII
 * digits.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {
    public static final String TAG = LibraryCommunicatorService.class.getSimpleName();

    private LibraryCommunicator libraryComm = null;

    /**
     * Fetches now-playing artwork at three sizes, in order, on a new thread so the network calls
     * never run on the caller's thread. Each size has its own try block, so a failed small or
     * medium fetch does not stop the next one. Only the large step notifies listeners and widgets,
     * so they hear once, after all three sizes have been tried.
     */
    public void updateNowPlayingArtwork()
    {
        Thread artworkThread = new Thread(new Runnable() {
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // One Options object is shared by all three decodes.
                options.inPurgeable = true;

                PlayerSession session;
                try
                {
                    Log.i(TAG, "Fetching current album artwork");

                    // The size is given in dp and turned into pixels for mw and mh. On a screen
                    // where one dp is two pixels, 64 dp asks for 128x128.
                    int smallImagePixel = (int) DisplayInformation.convertDpToPixel(64, LibraryCommunicatorService.this);
                    String path = "/ctrl-int/1/nowplayingartwork";
                    String queryString = String.format(Locale.ENGLISH, "mw=%d&mh=%d", smallImagePixel, smallImagePixel);
                    String url = generateUrlWithSessionId(path, queryString);

                    LibraryRequest request = new LibraryRequest(libraryComm.getBaseUrl(), url);
                    request.sendRequest(false);
                    byte[] data = request.getResponse();
                    // A response of zero or one byte counts as no artwork, so the stored artwork
                    // is reset rather than decoded. A null response throws on the length check and
                    // ends in the catch, which also resets.
                    if(data.length > 1)
                    {
                        // decodeByteArray returns null for bytes it cannot decode, and that null
                        // is passed to the session as is.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // This is the same monitor that getRating and setRating hold, so artwork
                        // writes and rating writes to the shared session never interleave.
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

                    int smallImagePixel = (int) DisplayInformation.convertDpToPixel(150, LibraryCommunicatorService.this);
                    String path = "/ctrl-int/1/nowplayingartwork";
                    String queryString = String.format(Locale.ENGLISH, "mw=%d&mh=%d", smallImagePixel, smallImagePixel);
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
                    // Tablets ask for 600 dp and phones for 300 dp.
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
                            // updateNotification runs under the lock, right after the large
                            // artwork is stored, so no other writer can change the session in
                            // between.
                            updateNotification();
                            // Listeners and widgets get the clone, not the shared session. They
                            // are called outside the lock, so their work does not hold the service
                            // monitor.
                            session = session.clone();
                        }
                        NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                        WidgetUpdater.getInstance().handleUpdate(session);
                    }
                    else
                    {
                        // Without large artwork the session is left as the earlier steps set it,
                        // and listeners are still notified.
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
                    // If the large fetch fails, all artwork is reset and listeners and widgets are
                    // still told.
                    synchronized(LibraryCommunicatorService.this)
                    {
                        session = LibraryInformation.getInstance().getPlayerSession();
                        session.resetAlbumArtwork();
                    }
                    NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_NOW_PLAYING_ARTWORK, session);
                    WidgetUpdater.getInstance().handleUpdate(session);
                }
            }
        });
        artworkThread.start();
    }

    /**
     * Reads one item's rating. When updateStatus is true, the rating is written into the shared
     * player session and UPDATE_PLAYER_STATUS is sent. When it is false, the session is left alone
     * and GET_RATING_FINISHED carries the item id and rating. Errors send GET_RATING_FAILED in
     * both cases.
     */
    public void getRating(final int itemId, final boolean updateStatus)
    {
        // A current database must be set before any of these requests is built.
        String url = String.format(Locale.ENGLISH, "/databases/%d/items", LibraryInformation.getInstance().getCurrentDatabase().getId());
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
                    synchronized(LibraryCommunicatorService.this)
                    {
                        session = LibraryInformation.getInstance().getPlayerSession();
                        session.setRating(rating);
                        session = session.clone();
                        NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, session);
                    }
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
     * Sends a new rating to the server. If the item is the one now playing, the local session is
     * updated and UPDATE_PLAYER_STATUS is sent before the request goes out, so the player shows
     * the new rating at once.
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
            // Only the playing item's rating is mirrored locally. Other items change only on the
            // server.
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

                // Home screen widgets are refreshed only after the server accepts the rating.
                WidgetUpdater.getInstance().updateHomeScreenWidgets();
            }
            @Override
            public void handleError(int errorCode)
            {
                NotificationEmitter.getInstance().emitNotification(NotificationType.SET_RATING_FAILED, new ErrorCodeBody(errorCode, "Failed to set rating"));
            }
        });
    }


    /**
     * Lists artists of the two listed media kinds and leaves out empty artist names
     * ('daap.songartist!:'). Items are read from agar/mlcl/mlit and sort headers from
     * agar/mshl/mlit, and both are handed to the database together.
     */
    public void getAllArtists()
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.groupalbumcount&type=music&group-type=artists&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songartist!:')";
        url = generateUrlWithSessionId(url, path);

        Log.i(TAG, "Retrieving all artists!");
        libraryComm.send(url, new LibraryCommunicator.Handler()
        {
            @Override
            public void handleResponse(LibraryResponse response)
            {
                LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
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

    /**
     * When hasUpNext is true, albums are matched by the artist's persistent id. Otherwise the
     * URL-encoded name is matched against both song artist and album artist. Albums with an empty
     * album name are left out.
     */
    public void getAlbumsByArtist(final Artist artist, final boolean getSongsToo)
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1&";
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

                // Songs are fetched only after the albums are stored, because getSongsByArtist
                // sends its per-album events for the albums already on the artist.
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


    /**
     * Reads songs from the music library playlist container, sorted by album, using the same id or
     * name rule as getAlbumsByArtist. Songs are grouped by album on the artist.
     */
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

                // One FOR_ALBUM_FINISHED event goes out for each album the artist already holds,
                // then one GET_SONGS_BY_ARTIST_FINISHED.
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

    /**
     * Uses the same artist filter as getSongsByArtist, narrowed to one album by its persistent id.
     * The results are stored on the album, not the artist.
     */
    public void getSongsByArtistForAlbum(final Artist artist, final Album album)
    {
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), database.getMusicLibraryPlaylist().getId());
        String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&";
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

    /**
     * Lists albums of the two listed media kinds and leaves out empty album names. Items and sort
     * headers are stored together on the current database.
     */
    public void getAllAlbums()
    {
        String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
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

}
