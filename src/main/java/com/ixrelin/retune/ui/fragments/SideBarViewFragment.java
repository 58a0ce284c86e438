/*
 * Builds the app's side menu and turns each of its entries into navigation between activities.
 * After inflating the layout, and only when LibraryInformation reports a current database, it
 * fills the view-by list, the connected-library label, the shared-library list and the now-playing
 * and queue buttons. Each click handler starts an activity, and most first call
 * handleActivityChange to finish the hosting activity. LibraryInformation is a shared singleton
 * that is read both while the menu is built and again at click time. The container fields must be
 * assigned before the helpers that append child views to them are called.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.activities.ITogglableDrawerActivity;
import com.ixrelin.retune.LibraryViewActivity;
import com.ixrelin.retune.NowPlayingViewActivity;
import com.ixrelin.retune.PlayQueueViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.SwitchSharedLibraryActivity;
import com.ixrelin.retune.UpNextViewActivity;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.components.SharedLibraryRenderer;
import com.ixrelin.retune.ui.components.ViewByRenderer;

/**
 * The Fragment used for holding the side menu
 * that is responsible for control navigation to
 * Library View based Activity classes.
 */
@SuppressWarnings("unused")
public class SideBarViewFragment extends LibraryCommServiceCommunicatorFragment {
	
    private static final String TAG = SideBarViewFragment.class.getSimpleName();
	
	/** The scroll view component of the side bar */
	private ScrollView scrollView;
	
	/** The view by layout component of the side bar */
	private LinearLayout viewByView = null;
	
	/** The shared libraries layout component of the side bar */
	private LinearLayout sharedLibraries = null;
	
	/** The given text view for the name of the connected library */
	private TextView lblConnectedLibrary = null;
	
	/** The connected library view click area */
	private View connectedLibraryView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.side_bar, container, false);

		scrollView = (ScrollView)v.findViewById(R.id.scrollView);
		// The listener stops the parent from intercepting touches so scroll gestures reach the
		// ScrollView; returning false lets the ScrollView still handle the event itself.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        scrollView.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		viewByView = (LinearLayout)v.findViewById(R.id.views_items);
		
		// Without a current database, only the scroll view and the view-by container are wired up,
		// and the remaining fields stay null.
		if ( LibraryInformation.getInstance().getCurrentDatabase() != null ) {
			
			// Must run after viewByView is assigned above, because it appends children to that
			// layout and reads special playlists from the current database.
			initalizeViewBy();
			
			connectedLibraryView = v.findViewById(R.id.connectedToView);
			lblConnectedLibrary = (TextView) v.findViewById(R.id.lblConnectedToLibrary);
			lblConnectedLibrary.setText( LibraryInformation.getInstance().getLibrary().getLibraryName() );

			connectedLibraryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//Cleanup old activity context before launching the new one.
					handleActivityChange();
					
					//Render the new activity.
					Intent library = new Intent(getActivity(), LibraryViewActivity.class);
					// With CLEAR_TOP and SINGLE_TOP, an existing LibraryViewActivity in the task
					// has the activities above it cleared and receives this intent instead of
					// being created again.
					library.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(library);
				}
			});

			sharedLibraries = (LinearLayout)v.findViewById(R.id.shared_libraries);
			// Empties the container so that only the renderers added below appear in it.
			sharedLibraries.removeAllViews();

			// Holds the most recently added renderer, so the final database in the list is flagged
			// as last; with three databases, the third one is.
			SharedLibraryRenderer render = null;
			for ( LibraryDatabase database : LibraryInformation.getInstance().getDatabases() ) {
				render = addSharedLibrary( database );
			}
			render.setLast(true);
			
			buildNowPlayingView(v);
			buildUpNextQueueView(v);
		}
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens the now-playing screen and then toggles the drawer, but only while the fragment is
	 * still attached to an activity.
	 */
	private void buildNowPlayingView(View v) {
		LinearLayout nowPlaying = (LinearLayout) v.findViewById(R.id.now_playing_view);
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cleanup old activity context before launching the new one.
				handleActivityChange();
				
				//Render the new activity.
				Intent nowPlaying = new Intent(getActivity(), NowPlayingViewActivity.class);
				startActivity(nowPlaying);
				
				ITogglableDrawerActivity drawerAcitvity = (ITogglableDrawerActivity)getActivity();
				if ( drawerAcitvity != null ) {
					drawerAcitvity.toggleDrawer();
				}
			}
		});
	}
	
	private void buildUpNextQueueView(View v) {
		View queueDivider = v.findViewById(R.id.now_playing_divider);
		LinearLayout queueButton = (LinearLayout) v.findViewById(R.id.queue);
		TextView lblQueue = (TextView) v.findViewById(R.id.lblQueue);
		
		// The up-next state takes priority over the play queue: when both exist, the button reads
		// up_next; when neither exists, the divider and the button are both hidden.
		if ( LibraryInformation.getInstance().hasUpNext() ) {
			lblQueue.setText(R.string.up_next);
			queueDivider.setVisibility(View.VISIBLE);
			queueButton.setVisibility(View.VISIBLE);
		} else if ( LibraryInformation.getInstance().hasPlayQueue() ) {
			lblQueue.setText(R.string.now_playing_queue);
			queueDivider.setVisibility(View.VISIBLE);
			queueButton.setVisibility(View.VISIBLE);
		} else {
			//Up Next and Queued Tracks are empty, so we do not show this group.
			queueDivider.setVisibility(View.GONE);
			queueButton.setVisibility(View.GONE);
		}
		
		queueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// State is checked again at click time, so the target can differ from the label
				// set during build; when neither state holds, the click only toggles the drawer.
				if ( LibraryInformation.getInstance().hasUpNext() ) {
					Intent upNext = new Intent(getActivity(), UpNextViewActivity.class);
					upNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(upNext);
				} else if ( LibraryInformation.getInstance().hasPlayQueue() ) {
					Intent playQueue = new Intent(getActivity(), PlayQueueViewActivity.class);
					playQueue.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(playQueue);
				}
				
				((ITogglableDrawerActivity)getActivity()).toggleDrawer();
			}
		});
	}
	
	/**
	 * Creates one renderer for a database, appends it to sharedLibraries and marks it selected
	 * when its id matches the current database. Unlike the other entries, it does not call
	 * handleActivityChange before starting an activity.
	 */
	private SharedLibraryRenderer addSharedLibrary(LibraryDatabase database) {
		SharedLibraryRenderer library = new SharedLibraryRenderer(getActivity());
		library.setDatabase(database);
		library.setLast(false);
		library.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Emits a SWITCH_DATABASES notification first, then passes the database id to
				// SwitchSharedLibraryActivity under the "switchToLibrary" extra.
				NotificationEmitter.getInstance().emitNotification(NotificationType.SWITCH_DATABASES, library.getDatabase());
				
				//Render the new activity.
				Intent shared = new Intent(getActivity(), SwitchSharedLibraryActivity.class);
				shared.putExtra("switchToLibrary", library.getDatabase().getId());
				startActivity(shared);
			}
		});
		sharedLibraries.addView(library, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Selection depends on the current database at build time; if no current database exists,
		// every entry is left unselected.
		if ( null != LibraryInformation.getInstance().getCurrentDatabase() &&
				database.getId() == LibraryInformation.getInstance().getCurrentDatabase().getId() )
			library.setSelected(true);
		else
			library.setSelected(false);
			
		return library;
	}
	
	/**
	 * viewBy is a string resource used as the label, and i is the tab index that
	 * LibraryViewActivity receives as the "selectTab" extra.
	 */
	private ViewByRenderer addViewBy(int viewBy, int i) {
		
		ViewByRenderer viewByRenderer = new ViewByRenderer(getActivity());
		viewByRenderer.setName(viewBy);
		viewByRenderer.setIndexToSelect(i);
		viewByRenderer.setLast(false);
		viewByRenderer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Cleanup old activity context before launching the new one.
				handleActivityChange();
				
				//Render the new activity.
				Intent library = new Intent(getActivity(), LibraryViewActivity.class);
				library.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				library.putExtra("selectTab", i);
				startActivity(library);
			}
		});
		
		viewByView.addView(viewByRenderer,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return viewByRenderer;
	}
	
	private void initalizeViewBy() {
		viewByView.removeAllViews();
		
		// i counts the entries in the order they are appended, so each tab index equals the
		// entry's position. The six fixed entries get 0 through 5; if only genius mixes and
		// podcasts follow, those get 6 and 7.
		int i = 0;
		addViewBy(R.string.playlists, i++);
		addViewBy(R.string.artists, i++);
		addViewBy(R.string.albums, i++);
		addViewBy(R.string.songs, i++);
		addViewBy(R.string.genres, i++);
		// last always points at the most recently appended entry, so the setLast call at the end
		// flags whichever entry really comes last.
		ViewByRenderer last = addViewBy(R.string.composers, i++);
		
		//Optional views are only shown when the library has the matching special playlist.
		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.GENIUS_MIXES) ) {
			last = addViewBy(R.string.genius_mixes, i++);
		}
		
		// The radio entries depend on separate databases held by LibraryInformation rather than on
		// special playlists in the current database.
		if ( null != LibraryInformation.getInstance().getRadioDatabase() ) {
			last = addViewBy(R.string.radio, i++);
		}
		
		if ( null != LibraryInformation.getInstance().getTunesRadioDatabase() ) {
			last = addViewBy(R.string.itunes_radio, i++);
		}
		
		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.MOVIES) ) {
			last = addViewBy(R.string.movies, i++);
		}

		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.RENTALS) ) {
			last = addViewBy(R.string.rentals, i++);
		}
		
		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.TV_SHOWS) ) {
			last = addViewBy(R.string.tv_shows, i++);
		}
		
		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.PODCASTS) ) {
			last = addViewBy(R.string.podcasts, i++);
		}

		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.ITUNES_U) ) {
			last = addViewBy(R.string.itunes_u, i++);
		}
		
		if ( null != LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.BOOKS) ) {
			last = addViewBy(R.string.audiobooks, i++);
		}
		// Flags the final entry as last; every entry appended through addViewBy starts with
		// setLast(false).
		last.setLast(true);
	}
	
	/** Cleans up the current activity before launching the new activity. */
	private void handleActivityChange() {
		//Since none of the views by are the main Library View, 
		//we clean up their head activity if it is not already
		//the Library View.
		if ( getActivity().isTaskRoot() && !(getActivity() instanceof LibraryViewActivity) ) {
			// The hosting activity is finished only when it is the task root and is not
			// LibraryViewActivity, so the activity started next takes its place. A root
			// LibraryViewActivity is kept so that the CLEAR_TOP and SINGLE_TOP intents can reuse
			// it.
			getActivity().finish();
		}
	}
}
