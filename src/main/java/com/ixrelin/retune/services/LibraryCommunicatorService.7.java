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
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.notifications.NotificationType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bound service that builds library requests and reports every result or failure through
 * NotificationEmitter instead of return values. Each fetch method returns as soon as the request
 * is sent.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener{
	public static final String TAG = LibraryCommunicatorService.class.getSimpleName();
	

	private LibraryCommunicator libraryComm = null;

	/**
	 * Guards currentSearchText and currentSearch across the calling thread and the response
	 * handlers. It must stay reentrant: startSearch calls cancelCurrentSearch, and each search
	 * step calls the next step while it already holds the lock.
	 */
	private Lock searchLock = new ReentrantLock();
	/**
	 * The text of the search in progress. Handlers compare their captured copy against it to drop
	 * responses from a search that was replaced or cancelled.
	 */
	private CharSequence currentSearchText = "";
	/**
	 * The request of whichever search step is in flight. Each step overwrites it, so
	 * cancelCurrentSearch always targets the latest step only.
	 */
	private LibraryRequest currentSearch = null;
	
	/**
	 * Get information for podcasts for a series.
	 * @param series
	 */
	public void getPodcastForSeries(final PodcastSeries series)
	{
		// Captured as final so the response handler writes into the database that was current when
		// the request was sent.
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(1);
		
		// Locale.ENGLISH keeps the %d ids in ASCII digits whatever the device locale is; the
		// class-level DefaultLocale lint suppression relies on this.
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription,daap.songalbum&" +
				"type=music&sort=album&include-sort-headers=1&query=(('com.apple.itunes.mediakind:4','com.apple.itunes.mediakind:36','com.apple.itunes.mediakind:6','com.apple.itunes.mediakind:7')+'daap.songalbumid:" + series.getPersistentId() + "')";
		
		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "Retrieving all podcasts for series: " + series.getName());
		libraryComm.send(url, new LibraryCommunicator.Handler() {
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved all podcasts for series: " + series.getName());
				// The tag sequence passed to getList selects the song items nested in the
				// response; an empty result still replaces the series' podcasts and reports
				// FINISHED.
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
				// Same response as the item list, read from mshl instead of mlcl. It pairs with
				// include-sort-headers=1 in the query, and both lists are passed to the database
				// together.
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
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(13);
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		String path = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.downloadstatus,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songtime,daap.songhasbeenplayed,daap.songdatereleased,daap.sortartist,daap.songcontentdescription,daap.songalbum&" +
				"type=music&query=(('com.apple.itunes.mediakind:2097152','com.apple.itunes.mediakind:2097154','com.apple.itunes.mediakind:2097156','com.apple.itunes.mediakind:2097158')+'daap.songalbumid:" + course.getPersistentId() + "')";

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
		final LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
		
		Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(7);
		
		String url = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", database.getId(), playlist.getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,daap.songalbum,com.apple.itunes.cloud-id,dmap.containeritemid,com.apple.itunes.has-video,com.apple.itunes.itms-songid,com.apple.itunes.extended-media-kind,dmap.downloadstatus,daap.songdisabled,daap.songdatereleased,dmap.itemcount,daap.songtime,com.apple.itunes.has-chapter-data,daap.songalbum&" +
				"type=music&query=('daap.songalbumid:" + album.getPersistentId() + "'+'com.apple.itunes.extended-media-kind:8')";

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
		// Held for the whole restart so no handler can run between cancelling the old search and
		// sending the first new request.
		searchLock.lock();
		// Must come before the assignment below, because cancelling resets currentSearchText to
		// "".
		cancelCurrentSearch();
		
		currentSearchText = searchText;
		// Cleared before the first step because every step appends to the same search list, and
		// albums and artists take their index from its size.
		LibraryInformation.getInstance().getCurrentDatabase().clearSearchInformation();
		searchAlbums();
		
		searchLock.unlock();
	}
	
	/**
	 * Cancel the current search. 
	 */
	public void cancelCurrentSearch()
	{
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
		final CharSequence currentSearchTerm = currentSearchText;
		String url = String.format(Locale.ENGLISH, "/databases/%d/groups", LibraryInformation.getInstance().getCurrentDatabase().getId());
		String path = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songdatereleased,dmap.itemcount,daap.songtime&type=music&group-type=albums&sort=album&include-sort-headers=1&query=('daap.songalbum:*" + UrlHelper.encodeUrl(currentSearchText) + "*'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'daap.songalbum!:')";

		url = generateUrlWithSessionId(url, path);
		
		Log.i(TAG, "searching albums for: " + currentSearchText);
		// The lock is held while sending. A handler on another thread blocks until this method
		// unlocks, so it sees the currentSearch set here.
		currentSearch = libraryComm.send(url, new LibraryCommunicator.Handler(){
			@Override
			public void handleResponse(LibraryResponse response)
			{
				searchLock.lock();
				
				// Ignore results that belong to an outdated search
				if (currentSearchTerm == null || ! currentSearchTerm.toString().equals(currentSearchText.toString()))
				{
					searchLock.unlock();
					return;
				}
				
				// Cleared before the next step sets its own request, so a cancel between steps
				// finds nothing to cancel.
				currentSearch = null;
				
				List<LibraryResponse.LibraryResponseObject> searchObjects = response.getList(new String[]{"agal", "mlcl", "mlit"});
				
				for (LibraryResponse.LibraryResponseObject item : searchObjects)
				{
					Album album = new Album(item);
					// The index is the position in the combined search list. Example: with 3
					// albums already added, the first artist gets index 3.
					album.setIndex(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects().size());
					
					LibraryInformation.getInstance().getCurrentDatabase().addSearchObject(album);
				}
				
				// A copy is emitted so listeners keep a stable snapshot while later steps keep
				// appending to the live list.
				NotificationEmitter.getInstance().emitNotification(NotificationType.SEARCH_UPDATED, new ArrayList(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects()));
				
				// Steps run strictly in order: albums, artists, songs, movies, series. Each starts
				// only after the previous one succeeded and passed the staleness check.
				searchArtists();
				
				searchLock.unlock();
			}
			
			@Override
			public void handleError(int errorCode)
			{
				// On error the chain ends here and no later step is sent. The lock is not taken,
				// and currentSearch still refers to the failed request until the next cancel or
				// search.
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
				// Songs are numbered from 0 within the song results rather than by position in the
				// combined list. Example: after 3 albums and 2 artists, the first song still gets
				// index 0.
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
		final Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(4);

		// No movies playlist, continue with the next search step
		if (playlist == null)
		{
			// Called while still holding the lock, which the reentrant lock allows; the lock is
			// released only afterwards.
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

}
