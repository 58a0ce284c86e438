/*
 * Lists playlists, optionally opened on a playlist folder whose id arrives under
 * SELECTED_PLAYLIST. When the library service is running, it resolves that id from the current
 * database and shows it in the main list. On layouts with a left pane, it shows the parent folder
 * there with the selected row highlighted. Clicking in the left pane reopens this activity for
 * folders, or opens PlaylistSongsViewActivity for ordinary playlists, and finishes the current
 * screen. Binding hands the service to each fragment. Theme changes recreate the screen, and
 * disconnect or database-switch notifications finish it.
 */
package com.ixrelin.retune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.PlaylistsViewFragment;

public class PlaylistsViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType>  {

    @SuppressWarnings("unused")
	private static final String TAG = PlaylistsViewActivity.class.getSimpleName();
    
    public static final String SELECTED_PLAYLIST = "selectedPlaylist";

	private static final NotificationType[] s_interestedTypes = {NotificationType.THEME_UPDATED,
        	   NotificationType.DISCONNECT_FROM_LIBRARY,
        	   NotificationType.REBUILD_CONNECTION,
        	   NotificationType.DISCONNECT_IN_BACKGROUND,
        	   NotificationType.SWITCH_DATABASES};
	
	private PlaylistsViewFragment playlistView;
	/**
	 * Left pane, null on layouts without R.id.leftPlaylists. Every use is null-checked.
	 */
	private PlaylistsViewFragment leftPlaylistView;
	private NanoNowPlayingViewFragment nowPlaying;
    
	private Playlist selectedPlaylist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.playlists_view);

        playlistView = (PlaylistsViewFragment)getFragmentManager().findFragmentById(R.id.playlists);
        leftPlaylistView = (PlaylistsViewFragment)getFragmentManager().findFragmentById(R.id.leftPlaylists);
        nowPlaying = (NanoNowPlayingViewFragment)getFragmentManager().findFragmentById(R.id.miniNowPlaying);

        if(!checkIfServiceIsRunning() ) {
        	handleWhenServiceIsNotOn();
        } else { // Do the necessary subscription for this
            // Saved state takes precedence. onSaveInstanceState writes only the playlist id under
            // the same key, so both paths go through initializeWithPlaylist. Without saved state,
            // the launching intent must carry an extras bundle.
            Bundle extras = savedInstanceState;

            if(extras == null)
                extras = getIntent().getExtras();

            // Check if we are set to a playlist
            if(extras.containsKey(SELECTED_PLAYLIST))
        	{
				// Initialize with the right playlist
				initializeWithPlaylist(extras);
			}

			// This runs after initializeWithPlaylist, so the left pane can use selectedPlaylist.
			setupForPlaylists();

			NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		}
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
    	
    	NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playlist_view_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void serviceBound() {
    	super.serviceBound();
    	
  		// Not null-checked, so the layout must contain R.id.playlists.
  		playlistView.setLibraryServiceCommunicator(service);
  		
  		if(nowPlaying != null)
  			nowPlaying.setLibraryServiceCommunicator(service);
  		
  		if(leftPlaylistView != null)
  			leftPlaylistView.setLibraryServiceCommunicator(service);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the selected playlist
		if(selectedPlaylist != null)
			outState.putInt(SELECTED_PLAYLIST, selectedPlaylist.getId());
	}
    
    public void initializeWithPlaylist(Bundle extras) {
       	// Get the playlist we want
       	int selectedPlaylistId = extras.getInt(SELECTED_PLAYLIST);
		// The id must exist in the current database, because the result is used directly for the
		// main list and the title.
		selectedPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getPlaylist(selectedPlaylistId);
		
		playlistView.setSelectedPlaylist(selectedPlaylist);
		
		// Set the title
		setTitle(selectedPlaylist.getName());
    }
    
    protected void setupForPlaylists() {
		if(leftPlaylistView != null) {
			// A parent id of 0 leaves the left pane on its default list. For a selected playlist
			// with parent 12, the pane is pointed at playlist 12 and the row at the selected
			// playlist's index is highlighted.
			if(selectedPlaylist != null && selectedPlaylist.getParentId() != 0)
			{
				Playlist playlist = LibraryInformation.getInstance().getCurrentDatabase().getPlaylist(selectedPlaylist.getParentId());
				leftPlaylistView.setSelectedPlaylist(playlist);
			}
			
			if(selectedPlaylist != null)
				leftPlaylistView.setHighLightRow(selectedPlaylist.getIndex());
		
			leftPlaylistView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Playlist>() {
	
				@Override
				public void libraryObjectClicked(Playlist libraryObject) {
					PlaylistsViewActivity.this.setTitle(libraryObject.getName());
					selectedPlaylist = libraryObject;
					// Folders reopen this same activity on the clicked id, so each level of
					// nesting replaces the previous screen.
					if(selectedPlaylist.isFolder())
					{
						Intent intent = new Intent(PlaylistsViewActivity.this, PlaylistsViewActivity.class);
						intent.putExtra(SELECTED_PLAYLIST, selectedPlaylist.getId());
						
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(PlaylistsViewActivity.this, PlaylistSongsViewActivity.class);
						intent.putExtra(SELECTED_PLAYLIST, selectedPlaylist.getId());
						
						// If we have no songs, go find them
						if(libraryObject.getSongs() == null)
							service.getSongsForPlaylist(libraryObject);
						
						startActivity(intent);
						finish();
					}
				}
				
			});
		}
    }

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType())
		{
		case THEME_UPDATED:
			recreate();
			break;
		case DISCONNECT_FROM_LIBRARY:
			// Unlike the play queue screen, a disconnect here only finishes and does not start the
			// library selection screen.
			finish();
			break;
		case SWITCH_DATABASES:
		case DISCONNECT_IN_BACKGROUND:
		case REBUILD_CONNECTION:
			finish();
			break;
		default:
			break;
		}
	}       
}
