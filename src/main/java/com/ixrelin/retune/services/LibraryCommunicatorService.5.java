package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.Log;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.net.LibraryResponse.LibraryResponseObject;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import java.util.List;
import java.util.Locale;

/**
 * Lint's default-locale check is suppressed for the String.format calls that pass no Locale. Those
 * calls only fill %s with strings.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {
	
	public static final String TAG = LibraryCommunicatorService.class.getSimpleName();
	
	/**
	 * This starts null. Every request method calls send on it, so it must be assigned before any
	 * of them runs.
	 */
	private LibraryCommunicator libraryComm = null;
	
	/**
	 * Fetches the songs of one album from the database's music library playlist and stores them on
	 * the album itself.
	 */
	public void getSongsForAlbum(final Album album)
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		// Locale.ENGLISH keeps %d as ASCII digits on every device locale. For example, database 41
		// and playlist 7 give "/databases/41/containers/7/items".
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songdatereleased,dmap.itemcount,daap.songtime,dmap.persistentid,daap.songalbum,com.apple.itunes.can-be-genius-seed&type=music&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbumid:%s')";
		// The persistent id goes into the quoted query term as is, without URL encoding. Only
		// names are passed through UrlHelper.encodeUrl.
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
				// The "album" key matches sort=album in the query above.
				album.setSongs(songList, "album");
				
				// The notification is emitted after setSongs, so subscribers receiving the album
				// already see its new song list.
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FINISHED, album);
			}
			
			@Override
			public void handleError(int errorCode) {
				
				Log.w(TAG, "Failed to retrieve songs for album: " + album.getName());
				
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_ALBUM_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for album"));
			}
		});
	}
	
	/**
	 * Fetches every music item in the current database, sorted by the user's song-sort preference,
	 * and stores them with their sort headers on the database.
	 */
	public void getAllSongs () 
	{
		// The sort is read once and kept final so the same value sets the sort= parameter and
		// labels the stored list in setSongs. A preference change while the request is pending
		// cannot mislabel the result.
		final String sortBy = RetunePreferencesData.getSongSortyBy(this).getSort();
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/containers/%d/items";
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId(), db.getMusicLibraryPlaylist().getId());
		
		// Set up the query string
		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid,com.apple.tunes.has-video,com.apple.itunes.can-be-genius-seed&type=music&sort=%s&include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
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
				// Sort headers sit beside the item list under the same root container. They are
				// present only because the query asks for include-sort-headers=1.
				List<LibraryResponseObject> songHeaders = response.getList(new String[] {"apso", "mshl", "mlit"});
				// sortBy is the value sent in the query, so the stored list and its headers are
				// labeled with the order the server applied.
				db.setSongs(songList, sortBy, songHeaders);
				
				// Return songs to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SONGS_FINISHED, db.getSongs());
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALL_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
			}
		});
	}
	
	/**
	 * Browses the genre names of the current database. Only items with a non-empty genre are
	 * included.
	 */
	public void getAllGenres()
	{
		// Retrieve the current database
		LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
		
		// Set up the path
		String urlPath = "/databases/%d/browse/genres";
		// A browse path needs only the database id, with no container id.
		urlPath = String.format(Locale.ENGLISH, urlPath, db.getId());
		
		// Set up the query string
		String query = "include-sort-headers=1&query=(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre!:')";
		
		// Format query string (includes session id)
		String urlQueryString = generateUrlWithSessionId(urlPath, query);
		
		// Emit information
		Log.i(TAG, "Retrieving all genres!");
		
		// Browse requests use the send overload with three extra flags. Song and group requests
		// use the two-argument form.
		libraryComm.send(urlQueryString, false, false, true, new LibraryCommunicator.Handler() {
			
			@Override public void handleResponse(LibraryResponse response) {
				
				// Get current database
				LibraryDatabase db = LibraryInformation.getInstance().getCurrentDatabase();
				
				// Set response data
				List<String> genreList = response.getStringList(new String[] {"abro", "abgn", "mlit"});
				// Genres come back as plain strings, while their sort headers come back as
				// response objects from the sibling header container.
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
	
	/**
	 * Fetches artist groups for one genre, excluding items with an empty artist, and stores them
	 * with headers on the genre.
	 */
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
		// The genre name is passed through UrlHelper.encodeUrl before it is placed inside the
		// single-quoted query term.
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
				// The artist list and its headers are stored together on the genre before
				// subscribers are notified.
				genre.setArtists(artistList, artistHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ARTISTS_FOR_GENRE_FINISHED, genre);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ARTISTS_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve gartists for genre."));
			}
		});
	}
	
	/**
	 * This keeps the old two-argument call. It never fetches songs afterwards.
	 */
	public void getAlbumsByArtistForGenre(final Genre genre, final Artist artist) {
		getAlbumsByArtistForGenre(genre, artist, false);
	}
	
	/**
	 * When getSongsToo is true, a second request for this artist's songs in the genre follows a
	 * successful album fetch.
	 */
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
		
		// This check must pick the same branch as the one above, because each template is paired
		// with its argument list. The id template has two %s and the name template has three. If
		// String.format gets fewer arguments than placeholders, it throws
		// MissingFormatArgumentException.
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
				// Albums are stored on the artist, not the genre, so the FINISHED notification
				// carries the artist.
				artist.setAlbums(albumList, albumHeaders);
				
				// Return response to subscribers
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FINISHED, artist);
				
				// Songs are requested only after the album list has been stored and announced. If
				// the album request fails, the song request is never sent.
				if(getSongsToo)
					getSongsByArtistForGenre(genre, artist);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_BY_ARTIST_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums by artist for genre."));
			}
		});
	}
	
	/**
	 * Fetches album groups for one genre, excluding items with an empty album. It optionally
	 * chains a songs-for-genre request.
	 */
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
				
				// The song request is chained only on success, so the albums notification always
				// precedes the songs notification for this genre.
				if(getSongs)
					getSongsForGenre(genre);
			}

			@Override public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_ALBUMS_FOR_GENRE_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve albums for genre."));
			}
		});
	}
	
	/**
	 * Fetches songs narrowed by artist, genre and album, and stores them on the album. It emits
	 * its own notification type, separate from getSongsForAlbum.
	 */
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
			query += "query=(('daap.songartistid:%s ')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s'+'daap.songalbumid:%s')";
		else
			query += "query=(('daap.songartist:%s','daap.songalbumartist:%s')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songgenre:%s'+'daap.songalbumid:%s')";
		
		// This must match the branch chosen above. The id template takes three %s (artist id,
		// genre, album id) and the name template takes four (artist name twice, genre, album id).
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
	
	/**
	 * Fetches every music item in one genre and stores it on the genre, sorted by album.
	 */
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
	
	/**
	 * Fetches songs for one artist within one genre and stores them on the artist, sorted by
	 * album.
	 */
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
			
		// This must match the branch chosen above. The id template takes two %s and the name
		// template takes three, with the artist name filled twice.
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
	
	/**
	 * Browses composer names of the current database, excluding items with an empty composer.
	 */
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
	
	
}
