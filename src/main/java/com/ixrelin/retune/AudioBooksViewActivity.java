/*
 * Shows the audiobooks of one audiobook album, picked by id from saved state or launch extras and
 * looked up in the current database. When the albums list fragment is in the layout, clicking an
 * album swaps the selection in place, and the album's books are requested from the service if they
 * are not loaded yet. Once the service binds, it is handed to the books list and to the mini
 * now-playing fragment. Registered notifications recreate the activity on a theme change, show an
 * error dialog for a failed load or cue, and finish the activity on a disconnect or a database
 * switch.
 */
package com.ixrelin.retune;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.AudioBookAlbumsViewFragment;
import com.ixrelin.retune.ui.fragments.AudioBooksViewFragment;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;

public class AudioBooksViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType>
{
	//region Fields
	private static final String TAG = AudioBooksViewActivity.class.getSimpleName();

	// passed in items
	public static final String SELECTED_AUDIO_BOOK_ALBUM = "selectedAudioBookAlbums";
	public static final String USE_SEARCH = "USE_SEARCH";

	// Notification Types
	private static final NotificationType[] s_interestedTypes = {NotificationType.THEME_UPDATED, NotificationType.GET_AUDIOBOOKS_FOR_ALBUM_FAILED,
		NotificationType.CUE_AUDIOBOOK_FAILED, NotificationType.DISCONNECT_FROM_LIBRARY, NotificationType.REBUILD_CONNECTION,
		NotificationType.DISCONNECT_IN_BACKGROUND, NotificationType.SWITCH_DATABASES };

	// UI Items
	private AudioBooksViewFragment audioBooksView;
	/**
	 * This and the albums fragment may be missing from the layout, so both are null-checked before
	 * use; the books fragment is not checked and must be present.
	 */
	private NanoNowPlayingViewFragment nowPlaying;
	private AudioBookAlbumsViewFragment audioBookAlbumsView;

	// Selected items
	private AudioBookAlbum selectedAudioBookAlbum;
	//endregion

	//region Base Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_books_view);

		audioBooksView = (AudioBooksViewFragment) getFragmentManager().findFragmentById(R.id.audiobooks);
		audioBookAlbumsView = (AudioBookAlbumsViewFragment) getFragmentManager().findFragmentById(R.id.audio_book_albums);
		nowPlaying = (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);

		// Saved state wins over the launch extras, so after a recreate (for example on
		// THEME_UPDATED) the album last clicked stays selected rather than the one the activity
		// was started with.
		Bundle extras = savedInstanceState;
		if (extras == null)
		{
			extras = getIntent().getExtras();
		}
		int selectedAudioBookAlbumsId = extras.getInt(SELECTED_AUDIO_BOOK_ALBUM);

		// The id is resolved against whichever database is current at creation time; the same id
		// is written back in onSaveInstanceState.
		selectedAudioBookAlbum = LibraryInformation.getInstance().getCurrentDatabase().getAudioBookAlbum(selectedAudioBookAlbumsId);
		audioBooksView.setSelectedAudioBookAlbum(selectedAudioBookAlbum);

		// The title shows the album's author rather than an album name, and the click handler
		// keeps to the same rule.
		setTitle(selectedAudioBookAlbum.getAuthor());

		setupForAlbum();

		// Registration happens after the fragments are wired, and onDestroy removes the listener
		// with the same type array.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.library_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId())
		{
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void serviceBound()
	{
		super.serviceBound();

		// Only fragments that talk to the library get the communicator; it is the service field
		// inherited from the base activity.
		audioBooksView.setLibraryServiceCommunicator(service);

		if (nowPlaying != null)
		{
			nowPlaying.setLibraryServiceCommunicator(service);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keep selections the same
		outState.putInt(SELECTED_AUDIO_BOOK_ALBUM, selectedAudioBookAlbum.getId());

	}
	//endregion

	//region Support Functions
	private void setupForAlbum()
	{
		if (audioBookAlbumsView != null)
		{
			// The row index comes from the album object, so the list highlight matches the album
			// shown on the right.
			audioBookAlbumsView.setHighLightRow(selectedAudioBookAlbum.getIndex());

			audioBookAlbumsView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<AudioBookAlbum>() {
				@Override
				public void libraryObjectClicked(AudioBookAlbum libraryObject)
				{
					setTitle(libraryObject.getAuthor());
					selectedAudioBookAlbum = libraryObject;
					// A null book list marks an album whose books were never fetched; the request
					// goes out first, then the books view is pointed at the album and redrawn with
					// whatever it holds at that point.
					if (selectedAudioBookAlbum.getAudioBooks() == null)
					{
						service.getAudioBooksForAlbum(libraryObject);
					}
					audioBooksView.setSelectedAudioBookAlbum(libraryObject);
					audioBookAlbumsView.setHighLightRow(libraryObject.getIndex());
					audioBooksView.updateListDisplay();
				}
			});
		}
	}
	//endregion

	//region Notifications
	@Override
	public void handleNotification(Notification<NotificationType> notification)
	{
		switch (notification.getType())
		{
			case THEME_UPDATED:
			{
				// recreate rebuilds the activity under the new theme; the selection survives
				// through onSaveInstanceState and the saved-state branch in onCreate.
				recreate();
				break;
			}
			// Data handling
			case GET_AUDIOBOOKS_FOR_ALBUM_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.failed_to_get_audio_books_for_series, notification.getBody());
				break;
			}
			case CUE_AUDIOBOOK_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.failed_to_cue_radio_station, notification.getBody());
				break;
			}

			// Disconnection requests from notifications
			case SWITCH_DATABASES:
			// All four cases fall through to one finish, since the selected album belongs to a
			// library or database that is going away.
			case REBUILD_CONNECTION:
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY:
			{
				finish();
				break;
			}
		}
	}
	//endregion
}
