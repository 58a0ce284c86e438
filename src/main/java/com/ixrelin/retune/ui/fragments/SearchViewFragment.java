package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.AlbumsViewActivity;
import com.ixrelin.retune.AudioBooksViewActivity;
import com.ixrelin.retune.ClassesViewActivity;
import com.ixrelin.retune.PodcastsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.SongsViewActivity;
import com.ixrelin.retune.TVShowsViewActivity;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.CueMediaOptions;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.dialogs.RatingsDialog;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

/**
 * Custom Fragment for the search interface
 * 
 */
public class SearchViewFragment extends MediaViewFragment<LibraryNamedObject> implements INotificationListener<NotificationType>, RatingsDialog.OnRatingDialogBarChangeListener {

	private static final String TAG = SearchViewFragment.class.getSimpleName();

	//Notification types this fragment listens for
	private static final NotificationType[] s_interestedTypes = { NotificationType.SEARCH_UPDATED, NotificationType.UPDATE_PLAYER_STATUS, NotificationType.GET_RATING_FINISHED,
		NotificationType.GET_RATING_FAILED};


	/**Display of returned search items*/
	private ItemsDisplayer searchItems = null;

	/**Current search text being used*/
	private CharSequence currentSearchText;
	/**Dialog for displaying ratings to the user*/
	protected RatingsDialog ratingDialog = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate the layout through MediaViewFragment, then hook up the search list
		View view = super.onCreateView(inflater, container, savedInstanceState);
		searchItems = (ItemsDisplayer)view.findViewById(R.id.searchItems);
		setUpSearchListeners();
		// Registration is paired with removal in onDestroyView, so these notifications, which
		// touch searchItems, only arrive while the view exists.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}

	@Override
	public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
		super.setLibraryServiceCommunicator(service);
		//Check if our dialog is still running and update it with current values
		RatingsDialog dialog = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");
		if ( dialog != null ) {
			service.getRating(dialog.getItemId(), false);
			dialog.setRatingDialogBarChangeListener(this);
		}
	}


	@Override
	public void updateListDisplay() {		
		setUpWithItems(LibraryInformation.getInstance().getCurrentDatabase().getSearchObjects());
	}	




	@Override
	protected void handleUnhandledLibraryObjectClicked(LibraryNamedObject item) {
		//Route the object to the handler for its type
		if ( item instanceof Album)
			handleAlbumTapped((Album)item);
		else if ( item instanceof Artist ) 
			handleArtistTapped((Artist)item);
		else if ( item instanceof Song ) 
			handleSongTapped((Song)item);
		else if ( item instanceof Movie) 
			handleMovieTapped((Movie)item);
		else if ( item instanceof Series) 
			handleSeriesTapped((Series)item);
		else if ( item instanceof PodcastSeries)
			handlePodcastSeriesTapped((PodcastSeries)item);
		else if ( item instanceof Course)
			handleCourseTapped((Course)item);
		else if ( item instanceof CourseClass ) 
			handleCourseClassTapped((CourseClass)item);
		else if ( item instanceof Podcast ) 
			handlePodcastTapped((Podcast)item);
		else if ( item instanceof TVShow) 
			handleTVShowTapped((TVShow)item);
		else if ( item instanceof AudioBookAlbum )
			handleAudioBookAlbumTapped((AudioBookAlbum)item);

	}

	/** Function to set up the search list with a list of items
	 * 
	 * @param newItems List of search results to display
	 */
	public void setUpWithItems(List<LibraryNamedObject> newItems) {
		searchItems.setItems(newItems, true);
	}

	/**Function to set up listeners on search items*/
	private void setUpSearchListeners() {
		//Set a small function to execute when an item in the inner ListView is pressed.
		searchItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The item is looked up by position in the displayer's own item list.
				LibraryNamedObject item = (LibraryNamedObject)searchItems.getItems().get(position);
				dispatchLibraryObjectClicked(item);
			}
		});

		searchItems.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {			
			@Override
			public void itemClicked(Object element, int action) {
				CueMusicOptions options = null;
				int mode;
				// Menu ids: 0 plays now, 1 shuffles, 2 plays next, 9 rates, 14 creates a station,
				// 15 creates a Genius playlist, and any other id adds to Up Next.
				switch (action) {
				// Play now and shuffle build options only for albums and artists. The last flag is
				// true only for shuffle.
				case ItemDropDownAction.PLAY_ALL: 
				case ItemDropDownAction.SHUFFLE: 
					// SHUFFLE shuffles, PLAY_ALL plays now
					mode = (action == ItemDropDownAction.SHUFFLE) ? UpNextMode.SHUFFLE : UpNextMode.PLAY_NOW;
					if ( element instanceof Album)
						options = CueMusicOptions.generateOptions(null, null, null, null, (Album)element, null, mode, (action == ItemDropDownAction.SHUFFLE));
					else if ( element instanceof Artist ) 
						options = CueMusicOptions.generateOptions( null, null, null, (Artist)element, null, null, mode, (action == ItemDropDownAction.SHUFFLE));
					break;
				// Rating, station and Genius actions return instead of breaking, so they never
				// reach cueMusic below.
				case ItemDropDownAction.RATE: 
					handleRatingRequest((Song)element);	
					return;
				case ItemDropDownAction.CREATE_STATION_FROM_SONG:
					if ( element instanceof Song ) {
						handleCreateStationRequest((Song)element);
					}				
					return;
				case ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG:
					if ( element instanceof Song ) {
						handleCreateGeniusPlaylistFromSongRequest((Song)element);
					}				

					return;
				case ItemDropDownAction.PLAY_NEXT:
					if ( element instanceof Album)
						options = CueMusicOptions.generateOptions(null, null, null, null, (Album)element, null, UpNextMode.PLAY_NEXT, false);
					else if ( element instanceof Artist ) 
						options = CueMusicOptions.generateOptions( null, null, null, (Artist)element, null, null, UpNextMode.PLAY_NEXT, false);
					else if ( element instanceof Song ) 
						options = CueMusicOptions.generateOptions(null, null, null, null, null, (Song)element, UpNextMode.PLAY_NEXT, false);
					break;
				default:
					if ( element instanceof Album)
						options = CueMusicOptions.generateOptions(null, null, null, null, (Album)element, null, UpNextMode.ADD_TO_UP_NEXT, false);
					else if ( element instanceof Artist ) 
						options = CueMusicOptions.generateOptions( null, null, null, (Artist)element, null, null, UpNextMode.ADD_TO_UP_NEXT, false);
					else if ( element instanceof Song ) 
						options = CueMusicOptions.generateOptions(null, null, null, null, null, (Song)element, UpNextMode.ADD_TO_UP_NEXT, false);
					break;
				}

				service.cueMusic(options);
			}
		});

	}
	
	/**Function to create a station from a song
	 * 
	 * @param song Song to build the station from
	 */
	private void handleCreateStationRequest(Song song) {
		service.createStationFromItem(song);
	}
	
	/**Function to create a Genius playlist from a song
	 * 
	 * @param song Song to build the playlist from
	 */
	private void handleCreateGeniusPlaylistFromSongRequest(Song song) {
		service.createGeniusPlaylistFromSong(song);
		
	}

	/**Function to handle when the user wants to rate an item from their library
	 * 
	 * @param song Song to rate
	 */
	private void handleRatingRequest( Song song ) {
		//Spawn a dialog to rate the song, then request the current rating to fill it in.	
		RatingsDialog ratingDialog = RatingsDialog.newInstance(song.getName(), song.getId());
		ratingDialog.setRatingDialogBarChangeListener(this);
		// The "ratingDialog" tag is how setLibraryServiceCommunicator and handleNotification find
		// this dialog again.
		ratingDialog.show(getActivity().getFragmentManager(), "ratingDialog");
		// The rating is requested after the dialog is shown. The result reaches the dialog through
		// the GET_RATING_FINISHED notification.
		service.getRating(song.getId(), false);

	}


	/**Handle when an album is tapped
	 * 
	 * @param album Album that was tapped
	 */
	private void handleAlbumTapped(Album album ) {
		//Launch SongsViewActivity when an album is tapped
		Intent songsView = new Intent( getActivity(), SongsViewActivity.class);
		songsView.putExtra( "selectedAlbum", album.getPersistentId());
		songsView.putExtra("useSearch", true);		
		// Songs are requested only when not yet loaded. The activity is started either way.
		if ( album.getSongs() == null )
			service.getSongsForAlbum(album);
		startActivity(songsView);
	}

	/**Handle when an artist is tapped
	 * 
	 * @param artist Artist that was tapped
	 */
	private void handleArtistTapped( Artist artist ) {
		Intent songsView = null;

		// On tablets an artist always opens the songs view, and albums are requested with the
		// extra flag set when songs are missing.
		if (  DisplayInformation.isTablet(getActivity()) ) {
			songsView = new Intent( getActivity(), SongsViewActivity.class);
		songsView.putExtra( "selectedArtist", artist.getPersistentId());
		songsView.putExtra("useSearch", true);
		if ( artist.getSongs() == null )
			service.getAlbumsByArtist(artist, true);

		}
		else {

			// On phones only an artist with more than one album gets the albums view. One or zero
			// albums go straight to the songs view.
			if ( artist.getAlbumCount() > 1 ) {
				songsView = new Intent( getActivity(), AlbumsViewActivity.class);
			songsView.putExtra( "selectedArtist", artist.getPersistentId());
			songsView.putExtra("useSearch", true);
			if ( artist.getAlbums() == null )
				service.getAlbumsByArtist(artist);
			}
			else {
				songsView = new Intent( getActivity(), SongsViewActivity.class);
				songsView.putExtra( "selectedArtist", artist.getPersistentId());
				songsView.putExtra("useSearch", true);
				if ( artist.getSongs() == null )
					service.getSongsByArtist(artist);
			}
		}
		startActivity(songsView);
	}

	/**Handle when a song is tapped
	 * 
	 * @param song Song that was tapped
	 */
	private void handleSongTapped( Song song ) {
		// The current search text is passed along with the song into the cue options.
		CueMusicOptions options = new CueMusicOptions(currentSearchText, song, UpNextMode.PLAY_NOW);
		service.cueMusic(options);
	}

	/**Handle when a movie is tapped
	 * 
	 * @param movie Movie that was tapped
	 */
	private void handleMovieTapped( Movie movie ) {
		service.cueMovie(movie);
	}

	/**Handle when a series is tapped
	 * 
	 * @param series Series that was tapped
	 */
	private void handleSeriesTapped( Series series ) {
		//Launch TVShowsView when a series is tapped
		Intent tvShowsView = new Intent( getActivity(), TVShowsViewActivity.class);

		// The series is identified to the activity by name, not by id.
		tvShowsView.putExtra( "selectedSeries", series.getName());
		startActivity(tvShowsView);
	}

	/**Handle when a podcast series is tapped
	 * 
	 * @param podcastSeries Series that was tapped
	 */
	private void handlePodcastSeriesTapped( PodcastSeries podcastSeries ) {
		
		// The tapped search result is swapped for the current database's object with the same id.
		// That object is what gets loaded and passed on.
		PodcastSeries series = LibraryInformation.getInstance().getCurrentDatabase().getPodcastSeries(podcastSeries.getId());
		if ( series.getPodcasts() == null ) {
			service.getPodcastForSeries(series);
		}
		//Launch PodcastsView when a podcast series is tapped
		Intent podcastsView = new Intent( getActivity(), PodcastsViewActivity.class);

		podcastsView.putExtra( "selectedSeries", series.getId());
		startActivity(podcastsView);

	}

	/**Handle when an AudioBookAlbum is tapped 
	 * 
	 * @param audioBookAlbum AudioBookAlbum tapped 
	 */
	private void handleAudioBookAlbumTapped( AudioBookAlbum audioBookAlbum ) {

		// This uses the database's album for this id rather than the search result itself.
		AudioBookAlbum album = LibraryInformation.getInstance().getCurrentDatabase().getAudioBookAlbum(audioBookAlbum.getId());
		if (album.getAudioBooks() == null ) {
			service.getAudioBooksForAlbum( album );
		}
		//Launch AudioBooksView when an audio book album is tapped
		Intent audioBookView = new Intent( getActivity(), AudioBooksViewActivity.class);

		audioBookView.putExtra( "selectedAudioBookAlbums", album.getId());
		startActivity(audioBookView);
	}

	/**Handle when a course is tapped
	 * 
	 * @param course Course that was tapped
	 */
	private void handleCourseTapped( Course course ) {
		// This uses the database's course for this id rather than the search result itself.
		Course actualCourse = LibraryInformation.getInstance().getCurrentDatabase().getCourse(course.getId());
		if ( actualCourse.getClasses() == null )
			service.getClassesForCourse(actualCourse);

		//Launch ClassesView when a course is tapped
		Intent classesView = new Intent( getActivity(), ClassesViewActivity.class);

		classesView.putExtra( "selectedCourse", actualCourse.getId());
		startActivity(classesView);

	}

	/**Handle when a CourseClass is tapped
	 * 
	 * @param courseClass CourseClass that was tapped
	 */
	private void handleCourseClassTapped( CourseClass courseClass ) {
		CueMediaOptions options = new CueMediaOptions(courseClass);
		service.cueMedia(options);
	}

	/**Handle when a Podcast is tapped
	 * 
	 * @param podcast Podcast that was tapped
	 */
	private void handlePodcastTapped( Podcast podcast ) {
		CueMediaOptions options = new CueMediaOptions(podcast);
		service.cueMedia(options);
	}

	/**Handle when a TVShow is tapped
	 * 
	 * @param tvShow TVShow that was tapped
	 */
	private void handleTVShowTapped( TVShow tvShow ) {
		CueMediaOptions options = new CueMediaOptions(tvShow);
		service.cueMedia(options);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.search_fragment;
	}

	public CharSequence getCurrentSearchText() {
		return currentSearchText;
	}

	public void setCurrentSearchText(CharSequence currentSearchText) {
		this.currentSearchText = currentSearchText;
		// Text equal to an empty string hides the results list, and any other text shows it.
		if ( currentSearchText.equals(""))
			searchItems.setVisibility(View.INVISIBLE);
		else
			searchItems.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRatingDialogBarChanged(RatingsDialog dialog,
			RatingBar ratingBar, float rating, boolean fromUser) {

		//Make sure the the dialog is still visible and this was a user caused change. This is only for pressing buttons and not for the first set of the numbers
		if ( dialog.getDialog().isShowing() && fromUser ) {
			//Set the new rating on the server
			int systemRating = (int)(rating * 20 );
			service.setRating(dialog.getItemId(), systemRating);
			// Dismissing after the first user change means one setRating call per dialog.
			dialog.dismiss();
			
		}

	}

	@Override
	public void handleNotification( Notification<NotificationType> notification) {
		switch (notification.getType()) {

		case SEARCH_UPDATED:
			// The body is cast unchecked to a list of library objects.
			setUpWithItems((List<LibraryNamedObject>)notification.getBody());
			break;
		case UPDATE_PLAYER_STATUS:
			//Make sure the player data is shown when this is refreshed
			searchItems.getAdapter().notifyDataSetChanged();
			break;
		case GET_RATING_FINISHED:
			// The dialog may have been dismissed before the rating arrived, and then the result is
			// dropped.
			RatingsDialog dialog = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");
			if ( dialog != null )
				dialog.setRating((GetRatingBody)notification.getBody());
			break;
		case GET_RATING_FAILED: 			 
			RatingsDialog ratingsDialog = (RatingsDialog)getFragmentManager().findFragmentByTag("ratingDialog");
			if ( ratingsDialog != null )
				ratingsDialog.setErrorMessage((ErrorCodeBody)notification.getBody());
			break;
		default:
			break;
		}
	}


	
}
