/*
 * Shows a list of songs, taken either from whichever selection filters are set (playlist, genre,
 * composer, artist, album) or from the whole current library database, and turns row taps and
 * drop-down actions into cue, rating, station and playlist requests on the library service. Once
 * the service is attached, setLibraryServiceCommunicator requests songs, and the results arrive
 * later as notifications. handleNotification applies a result only when its body is the same
 * object as the current selection. Listener registration lasts from onCreateView to onDestroyView.
 * The sort preference is stored through RetunePreferencesData and only affects the unfiltered list
 * or a playlist; changing it clears the cached songs and requests them again.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.enums.SongSorting;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.dialogs.RatingsDialog;
import com.ixrelin.retune.dialogs.SortByDialog;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.GetRatingBody;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

/**
 * Fragment for managing the song view
 */
public class SongsViewFragment extends MediaViewFragment<Song> implements
		INotificationListener<NotificationType>,
		RatingsDialog.OnRatingDialogBarChangeListener,
		SortByDialog.OnSortByOptionChanged {

	@SuppressWarnings("unused")
	private static final String TAG = SongsViewFragment.class.getSimpleName();

	/**
	 * Notification types this fragment subscribes to; the same array is passed to both addListener
	 * and removeListener so the two registrations always match.
	 */
	private static final NotificationType[] s_interestedTypes = new NotificationType[] {
			NotificationType.GET_ALL_SONGS_FINISHED,
			NotificationType.GET_SONGS_BY_ARTIST_FOR_ALBUM_FINISHED,
			NotificationType.GET_SONGS_BY_ARTIST_FINISHED,
			NotificationType.GET_SONGS_FOR_ALBUM_FINISHED,
			NotificationType.GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FINISHED,
			NotificationType.GET_SONGS_FOR_GENRE_FINISHED,
			NotificationType.GET_SONGS_BY_ARTIST_FOR_GENRE_FINISHED,
			NotificationType.GET_SONGS_FOR_PLAYLIST_FINISHED,
			NotificationType.GET_SONGS_FOR_COMPOSER_FINISHED,
			NotificationType.GET_SONGS_FOR_ALBUM_FOR_COMPOSER_FINISHED,
			NotificationType.UPDATE_PLAYER_STATUS,
			NotificationType.GET_RATING_FINISHED,
			NotificationType.GET_RATING_FAILED };

	/**
	 * Found in the inflated layout during onCreateView, so it is null before that and every method
	 * that touches it assumes the view exists.
	 */
	protected ItemsDisplayer songsView = null;

	/**
	 * Selection filters, each of which may be null; updateListDisplay, getSorting, retrieveSongs,
	 * onPrepareOptionsMenu and handleNotification all read them together, and a null field means
	 * no filter on that axis.
	 */
	protected Playlist selectedPlaylist = null;
	protected Genre selectedGenre = null;
	protected Composer selectedComposer = null;
	protected Artist selectedArtist = null;
	protected Album selectedAlbum = null;

	protected RatingsDialog ratingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Must be assigned before setUpSongListeners, which attaches its listeners to this view.
		songsView = (ItemsDisplayer) v.findViewById(R.id.songs);

		setUpSongListeners();

		// Without this the onCreateOptionsMenu and onPrepareOptionsMenu callbacks below are not
		// invoked for this fragment.
		setHasOptionsMenu(true);

		// From here on handleNotification may be called for any of the interested types, until
		// onDestroyView removes the registration.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Unregistering here keeps notifications from touching songsView after the view hierarchy
		// is gone.
		NotificationEmitter.getInstance()
				.removeListener(s_interestedTypes, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// sort_menu provides the R.id.sort item that onPrepareOptionsMenu shows, hides and
		// retitles.
		inflater.inflate(R.menu.sort_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The tap opens the sort dialog, but the item is still passed to the superclass, and its
		// result is what is returned.
		if (item.getItemId() == R.id.sort) {
			handleSortMenuItemTapped();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem sort = menu.findItem(R.id.sort);

		// Sorting is offered only for the unfiltered song list or a playlist; for a playlist it is
		// also hidden while LibraryInformation reports no up-next queue, and the title is built
		// from R.string.sort_by plus the current sorting's name resource.
		if ((selectedAlbum == null) && (selectedArtist == null)
				&& (selectedComposer == null) && (selectedGenre == null)) {

			if (selectedPlaylist != null
					&& !LibraryInformation.getInstance().hasUpNext()) {
				sort.setVisible(false);
			} else {
				sort.setVisible(true);
			}

			SongSorting sorting = getSorting();

			String sortBy = String.format(
					getActivity().getString(R.string.sort_by),
					getActivity().getString(sorting.getSortNameResource()));

			sort.setTitle(sortBy);

		} else {
			sort.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up the list of songs
	 * 
	 */
	@Override
	public void updateListDisplay() {
		// The order of checks decides which list wins: genre paths first, then composer paths,
		// then artist alone, album, playlist, and finally the whole library. For example, genre
		// plus artist with no album shows the artist's songs, while artist plus album with no
		// genre or composer skips the artist branch and reaches the album branch.
		if ((selectedGenre != null) && (selectedArtist != null)
				&& (selectedAlbum != null)) {
			setUpSongsView(selectedAlbum.getSongs());
		} else if ((selectedGenre != null) && (selectedArtist != null)) {
			setUpSongsView(selectedArtist.getSongs());
		} else if (selectedGenre != null) {
			setUpSongsView(selectedGenre.getSongs());
		} else if ((selectedComposer != null) && (selectedAlbum != null)) {
			setUpSongsView(selectedAlbum.getSongs());
		} else if (selectedComposer != null) {
			setUpSongsView(selectedComposer.getSongs());
		} else if ((selectedArtist != null) && (selectedAlbum == null)) {
			setUpSongsView(selectedArtist.getSongs());
		} else if (selectedAlbum != null) {
			setUpSongsView(selectedAlbum.getSongs());
		} else if (selectedPlaylist != null) {
			setUpSongsView(selectedPlaylist.getSongs());
		} else {
			// The whole library is shown only once its songs are loaded; otherwise the list stays
			// as it is until GET_ALL_SONGS_FINISHED delivers them.
			if (LibraryInformation.getInstance().getCurrentDatabase()
					.isSongsLoaded()) {
				setUpSongsView(LibraryInformation.getInstance()
						.getCurrentDatabase().getSongs());
			}
		}
	}

	/**
	 * Handles a song being clicked by playing it now
	 * 
	 */
	@Override
	protected void handleUnhandledLibraryObjectClicked(Song song) {
		// play the song
		CueMusicOptions options = CueMusicOptions.generateOptions(
				selectedPlaylist, selectedComposer, selectedGenre,
				selectedArtist, selectedAlbum, song, UpNextMode.PLAY_NOW, false);

		// All current selections are passed so the queue is built in the same context as the list;
		// the last argument is false here and is true only for the SHUFFLE_ALBUM drop-down action.
		service.cueMusic(options);
	}

	@Override
	public void setLibraryServiceCommunicator(
			LibraryCommunicatorService service) {
		super.setLibraryServiceCommunicator(service);
		// get a list of songs

		retrieveSongs();

		// A rating dialog still held by the fragment manager under the same tag that
		// handleRatingRequest uses gets this fragment reattached as its listener, and its rating
		// requested again so GET_RATING_FINISHED can fill it.
		RatingsDialog ratingDialog = (RatingsDialog) getFragmentManager()
				.findFragmentByTag("ratingDialog");

		if (ratingDialog != null) {
			service.getRating(ratingDialog.getItemId(), false);
			ratingDialog.setRatingDialogBarChangeListener(this);
		}

		// A sort dialog found under the tag used by handleSortMenuItemTapped gets this fragment
		// reattached as its listener.
		SortByDialog sortByDialog = (SortByDialog) getFragmentManager()
				.findFragmentByTag("sortByDialog");

		if (sortByDialog != null) {
			sortByDialog.setSortByOptionChangedListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets up the song's view
	 * 
	 * @param songs
	 */
	private void setUpSongsView(List<Song> songs) {
		// Every song list this fragment shows goes through here.
		songsView.setItems(songs, true);
	}

	/**
	 * Sets up the song listeners
	 * 
	 */
	private void setUpSongListeners() {

		// A row tap reads the Song from the adapter and hands it to the base class's
		// dispatchLibraryObjectClicked.
		songsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Song song = (Song) parent.getItemAtPosition(position);
				dispatchLibraryObjectClicked(song);
			}
		});

		songsView
				.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {

					@Override
					public void itemClicked(Object item, int action) {
						Song song = (Song) item;
						CueMusicOptions options = null;
						// action codes of the drop-down menu entries
						switch (action) {
						case ItemDropDownAction.PLAY_NEXT:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									selectedAlbum, song, UpNextMode.PLAY_NEXT,
									false);
							break;
						case ItemDropDownAction.ADD_TO_UP_NEXT:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									selectedAlbum, song,
									UpNextMode.ADD_TO_UP_NEXT, false);
							break;
						// Album actions pass the song's own album instead of selectedAlbum, with a
						// null song, so the whole album is cued rather than the tapped song.
						case ItemDropDownAction.PLAY_ALL_ALBUM:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), null, UpNextMode.PLAY_NOW,
									false);
							break;
						case ItemDropDownAction.SHUFFLE_ALBUM:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), null, UpNextMode.SHUFFLE,
									true);
							break;
						case ItemDropDownAction.PLAY_ALBUM_NEXT:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), null, UpNextMode.PLAY_NEXT,
									false);
							break;
						case ItemDropDownAction.ADD_ALBUM_TO_UP_NEXT:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), null,
									UpNextMode.ADD_TO_UP_NEXT, false);
							break;
						// Rating, station and genius-playlist actions return early because they do
						// not go through cueMusic.
						case ItemDropDownAction.RATE:
							handleRatingRequest(song);
							return;
						// Unlike the other album-based cases, this one passes both the song's
						// album and the song itself.
						case ItemDropDownAction.ADD_TO_PLAY_QUEUE:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), song,
									UpNextMode.ADD_TO_PLAY_QUEUE, false);
							break;
						case ItemDropDownAction.ADD_ALBUM_TO_PLAY_QUEUE:
							options = CueMusicOptions.generateOptions(
									selectedPlaylist, selectedComposer,
									selectedGenre, selectedArtist,
									song.getAlbum(), null,
									UpNextMode.ADD_TO_PLAY_QUEUE, false);
							break;
						case ItemDropDownAction.CREATE_STATION_FROM_SONG:
							handleCreateStationRequest(song);
							return;
						case ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG:
							handleCreateGeniusPlaylistRequest(song);
							return;
						default:
							break;
						}

						service.cueMusic(options);
					}
				});

	}

	private void handleCreateStationRequest(Song song) {
		service.createStationFromItem(song);
	}

	private void handleCreateGeniusPlaylistRequest(Song song) {
		service.createGeniusPlaylistFromSong(song);
	}

	/**
	 * The dialog is shown under the tag "ratingDialog", and the rating is requested afterwards;
	 * the reply reaches handleNotification, which finds the dialog again by that tag.
	 */
	private void handleRatingRequest(Song song) {
		RatingsDialog dialog = RatingsDialog.newInstance(song.getName(),
				song.getId());
		dialog.setRatingDialogBarChangeListener(this);
		dialog.show(getActivity().getFragmentManager(), "ratingDialog");

		service.getRating(song.getId(), false);
	}

	private void handleSortMenuItemTapped() {
		// The playlist choice list has PHYSICAL at index 0, which shifts every other index by one;
		// getSortingLocationInDialog and onSortByOptionChanged must use the same layout.
		int choices = R.array.sort_by_choices;
		if (selectedPlaylist != null) {
			choices = R.array.sort_by_choices_playlist;
		}

		SortByDialog dialog = SortByDialog.newInstance(choices,
				getSortingLocationInDialog());
		dialog.setSortByOptionChangedListener(this);
		dialog.show(getFragmentManager(), "sortByDialog");
	}

	/**
	 * Maps the stored preference to a dialog index. For playlists PHYSICAL is 0, ARTIST 1, ABLUM
	 * 2, DATE_ADDED 4 and anything else 3; for songs ARTIST is 0, ABLUM 1, DATE_ADDED 3 and
	 * anything else 2. This is the inverse of onSortByOptionChanged.
	 */
	protected int getSortingLocationInDialog() {
		int location = 0;
		// This initial value is overwritten in both branches.
		SongSorting sorting = SongSorting.ABLUM;

		if (selectedPlaylist != null) {
			sorting = RetunePreferencesData.getPlaylistSortyBy(getActivity());

			switch (sorting) {
			case PHYSICAL:
				location = 0;
				break;
			case ARTIST:
				location = 1;
				break;
			case ABLUM:
				location = 2;
				break;
			case DATE_ADDED:
				location = 4;
				break;
			default:
				// NAME and any other playlist sorting map to index 3.
				location = 3;
				break;
			}

		} else {
			sorting = RetunePreferencesData.getSongSortyBy(getActivity());

			switch (sorting) {

			case ARTIST:
				location = 0;
				break;
			case ABLUM:
				location = 1;
				break;
			case DATE_ADDED:
				location = 3;
				break;
			default:
				// NAME and any other song sorting map to index 2.
				location = 2;
				break;
			}
		}

		return location;
	}

	/**
	 * Returns ABLUM whenever an album, artist, composer or genre is selected; otherwise returns
	 * the stored playlist or song preference.
	 */
	protected SongSorting getSorting() {
		SongSorting sorting = SongSorting.ABLUM;

		if ((selectedAlbum == null) && (selectedArtist == null)
				&& (selectedComposer == null) && (selectedGenre == null)) {
			if (selectedPlaylist != null) {
				sorting = RetunePreferencesData
						.getPlaylistSortyBy(getActivity());
			} else {
				sorting = RetunePreferencesData.getSongSortyBy(getActivity());
			}
		}

		return sorting;
	}

	/**
	 * Retrieves the songs
	 */
	protected void retrieveSongs() {
		// Fetches only when the service is attached, no non-playlist filter is set and a current
		// database exists; filtered lists are not requested from here.
		if ((service != null) && (selectedAlbum == null)
				&& (selectedArtist == null) && (selectedComposer == null)
				&& (selectedGenre == null)
				&& (LibraryInformation.getInstance().getCurrentDatabase() != null)) {

			// A playlist is fetched again only when the sorting it was loaded with differs from
			// the stored preference; its songs and the list are cleared first so the old order is
			// not shown while waiting.
			if ((selectedPlaylist != null)
					&& !selectedPlaylist.getSorting().equals(
							RetunePreferencesData
									.getPlaylistSortyBy(getActivity()))) {
				selectedPlaylist.setSongs(null);
				songsView.setItems(null);
				service.getSongsForPlaylist(selectedPlaylist);
			} else if ((selectedPlaylist == null)
					&& !LibraryInformation.getInstance().getCurrentDatabase()
							.isSongsLoaded()) {
				// The whole library is requested only while the database reports its songs as not
				// loaded.
				service.getAllSongs();
			}

		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.songs_fragment;
	}

	/*
	 * 
	 * Setters
	 */

	/**
	 * Sets the selected artist
	 * 
	 * @param selectedArtist
	 */
	public void setSelectedArtist(Artist selectedArtist) {
		this.selectedArtist = selectedArtist;
	}

	/**
	 * Sets the selected album
	 * 
	 * @param selectedAlbum
	 */
	public void setSelectedAlbum(Album selectedAlbum) {
		this.selectedAlbum = selectedAlbum;
	}

	/**
	 * Sets the selected genre
	 * 
	 * @param selectedGenre
	 */
	public void setSelectedGenre(Genre selectedGenre) {
		this.selectedGenre = selectedGenre;
	}

	/**
	 * Sets the selected composer
	 * 
	 * @param selectedComposer
	 */
	public void setSelectedComposer(Composer selectedComposer) {
		this.selectedComposer = selectedComposer;
	}

	/**
	 * Sets the selected playlist
	 * 
	 * @param selectedPlaylist
	 */
	public void setSelectedPlaylist(Playlist selectedPlaylist) {
		this.selectedPlaylist = selectedPlaylist;
	}

	@Override
	public void onRatingDialogBarChanged(RatingsDialog dialog,
			RatingBar ratingBar, float rating, boolean fromUser) {
		// Acting only on user changes means a rating set on the bar by code, such as the one from
		// GET_RATING_FINISHED, is not written back.
		if (dialog.getDialog().isShowing() && fromUser) {
			// The 0–5 bar value is scaled by 20 and truncated, so 3.5 stars becomes 70 and 5 stars
			// becomes 100.
			int newRating = (int) (rating * 20f);

			service.setRating(dialog.getItemId(), newRating);

			dialog.dismiss();

		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleNotification(Notification<NotificationType> notification) {
		// Result bodies are compared by reference with the current selection, so a result for an
		// album, artist, genre, composer or playlist that is no longer selected is ignored.
		switch (notification.getType()) {
		// The full song list is applied only when no filter at all is set.
		case GET_ALL_SONGS_FINISHED:
			if ((selectedComposer == null) && (selectedGenre == null)
					&& (selectedPlaylist == null) && (selectedAlbum == null)
					&& (selectedArtist == null)) {
				setUpSongsView((List<Song>) notification.getBody());
			}
			break;
		case GET_SONGS_BY_ARTIST_FOR_ALBUM_FINISHED:
			if (selectedAlbum == notification.getBody()) {
				setUpSongsView(((Album) notification.getBody()).getSongs());
			}
			break;
		case GET_SONGS_BY_ARTIST_FOR_GENRE_FINISHED:
		case GET_SONGS_BY_ARTIST_FINISHED:
			// Artist results are skipped while an album is selected, matching updateListDisplay,
			// where the album's songs take precedence.
			if ((selectedArtist == notification.getBody())
					&& (selectedAlbum == null)) {
				setUpSongsView(((Artist) notification.getBody()).getSongs());
			}
			break;
		case GET_SONGS_FOR_ALBUM_FOR_COMPOSER_FINISHED:
		case GET_SONGS_FOR_ALBUM_BY_ARTIST_FOR_GENRE_FINISHED:
		case GET_SONGS_FOR_ALBUM_FINISHED:
			if (selectedAlbum == notification.getBody()) {
				setUpSongsView(((Album) notification.getBody()).getSongs());
			}
			break;
		case GET_SONGS_FOR_GENRE_FINISHED:
			if (selectedGenre == notification.getBody()) {
				setUpSongsView(((Genre) notification.getBody()).getSongs());
			}
			break;
		case GET_SONGS_FOR_COMPOSER_FINISHED:
			if (selectedComposer == notification.getBody()) {
				setUpSongsView(((Composer) notification.getBody()).getSongs());
			}
			break;
		case GET_SONGS_FOR_PLAYLIST_FINISHED:
			if (selectedPlaylist == notification.getBody()) {
				setUpSongsView(((Playlist) notification.getBody()).getSongs());
			}
			break;
		case UPDATE_PLAYER_STATUS:
			// Redraws the existing rows without changing the list, so per-row state can reflect
			// the new player status.
			songsView.getAdapter().notifyDataSetChanged();
			break;
		case GET_RATING_FINISHED:

			// If the rating dialog has already been dismissed, the fetched rating is dropped.
			RatingsDialog ratingsDialog = (RatingsDialog) getFragmentManager()
					.findFragmentByTag("ratingDialog");

			if (ratingsDialog != null) {
				ratingsDialog.setRating((GetRatingBody) notification.getBody());
			}

			break;
		case GET_RATING_FAILED:
			ratingsDialog = (RatingsDialog) getFragmentManager()
					.findFragmentByTag("ratingDialog");

			if (ratingsDialog != null) {
				ratingsDialog.setErrorMessage((ErrorCodeBody) notification
						.getBody());
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onSortByOptionChanged(SortByDialog dialog, int choice) {
		// The choice index follows the dialog layout used by getSortingLocationInDialog; any index
		// past the last named case is stored as DATE_ADDED, e.g. 4 for playlists or 3 for songs.
		if (selectedPlaylist != null) {
			switch (choice) {
			case 0:
				RetunePreferencesData.setPlaylistSortBy(getActivity(),
						SongSorting.PHYSICAL);
				break;
			case 1:
				RetunePreferencesData.setPlaylistSortBy(getActivity(),
						SongSorting.ARTIST);
				break;
			case 2:
				RetunePreferencesData.setPlaylistSortBy(getActivity(),
						SongSorting.ABLUM);
				break;
			case 3:
				RetunePreferencesData.setPlaylistSortBy(getActivity(),
						SongSorting.NAME);
				break;
			default:
				RetunePreferencesData.setPlaylistSortBy(getActivity(),
						SongSorting.DATE_ADDED);
				break;
			}

			// The playlist's songs are cleared, the list emptied, and the playlist requested
			// directly, without retrieveSongs' comparison of old and new sorting.
			selectedPlaylist.setSongs(null);
			songsView.setItems(null);
			service.getSongsForPlaylist(selectedPlaylist);

		} else {
			switch (choice) {
			case 0:
				RetunePreferencesData.setSongSortBy(getActivity(),
						SongSorting.ARTIST);
				break;
			case 1:
				RetunePreferencesData.setSongSortBy(getActivity(),
						SongSorting.ABLUM);
				break;
			case 2:
				RetunePreferencesData.setSongSortBy(getActivity(),
						SongSorting.NAME);
				break;
			default:
				RetunePreferencesData.setSongSortBy(getActivity(),
						SongSorting.DATE_ADDED);
				break;
			}

			// resetSongs is called before retrieveSongs, which requests all songs only when the
			// database reports them as not loaded.
			LibraryInformation.getInstance().getCurrentDatabase()
					.resetSongs();
			songsView.setItems(null);
			retrieveSongs();
		}

	}
}
