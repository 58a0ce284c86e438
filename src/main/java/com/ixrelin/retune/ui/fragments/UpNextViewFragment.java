/*
 * Shows the up-next queue in a drag-sortable list, with a header row that shows the first song's
 * header text and offers a clear drop-down. Views are found in onCreateView; onActivityCreated
 * then attaches the header, float view, adapter class, listeners and subscription before calling
 * super last, and onResume rebuilds the drag controller from a preference. The songs field holds
 * the list last given to the displayer. drop keeps it in step with the adapter: it asks the
 * service to move a song, moves it locally, renumbers indexes and recomputes header text. The
 * first data load goes through setUpView; later loads refill the existing adapter.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.UpNextSong;
import com.ixrelin.retune.data.enums.UpNextClearMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;
import com.ixrelin.retune.ui.components.SpecificDragSortController;
import com.ixrelin.retune.ui.components.SpecificFloatViewManager;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class UpNextViewFragment extends MediaViewFragment<UpNextSong> implements INotificationListener<NotificationType>, DragSortListView.DropListener  {
	// so we can name any log messages
	private static final String TAG = UpNextViewFragment.class.getSimpleName();
	
	//region Members
	
	private ItemsDisplayer upNextView;
	/**
	 * The displayer's inner list is cast to DragSortListView in onCreateView, so the layout must
	 * give the displayer a list of that type.
	 */
	private DragSortListView listView;
	private SpecificDragSortController listViewController;
	private TextView headerTextView;
	private ImageWithDropDown headerDropDown;
	private View topHeader = null;
	
	/**
	 * Null until data arrives or after a failure; drop keeps each song's index equal to its
	 * position in this list.
	 */
	private List<UpNextSong> songs;
	
	//endregion

	//region Public Methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		upNextView = (ItemsDisplayer)view.findViewById(R.id.media_displayer); 
				
		listView = (DragSortListView) upNextView.getListView();
		
		// Inflated here but only attached to the list in initializeListViewHeader, which needs
		// this view to exist already.
		topHeader = inflater.inflate(R.layout.simple_up_next_song_header, null);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		// Initialize the list view, header, and its reorder and float elements
		initializeListViewHeader();
		
		DragSortListView.FloatViewManager floatView = new SpecificFloatViewManager(listView, R.id.highlightArea);		
		listView.setFloatViewManager(floatView);
		
		upNextView.setAdapterClassName("com.ixrelin.retune.ui.adapters.SimpleUpNextSongAdapter", true);
		
		setUpListeners();
		
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on every resume, so a change to the reorderUpNextWithArtwork preference takes
		// effect on return to this screen.
		setupReorderAction();
	}
	
	/**
	 * from and to index into songs. Example: for [A, B, C(other mode)], drop(2, 0) gives C the
	 * UP_NEXT mode, header and index of A, so the list becomes [C, A, B] with indexes 0, 1 and 2.
	 * hasBothSections was true, so the count of 3 UP_NEXT songs is written into the header of the
	 * leading UP_NEXT run.
	 */
	@Override // DropListener
	public void drop(int from, int to) {
		if (from != to) {
			int oldUpNextSongsTotal = 0;
			boolean hasBothSections = false;
			
			for (int x = 0; x < songs.size(); x++) {
				UpNextSong song = songs.get(x);
				
				// Finds whether any song is outside the UP_NEXT mode, which decides later whether
				// header text must be recomputed.
				if (!song.getClearMode().equals(UpNextClearMode.UP_NEXT)) {
					hasBothSections = true;
					break;
				}
				
				oldUpNextSongsTotal += 1;
			}
			
			UpNextSong fromSong = songs.get(from);
			UpNextSong toSong = songs.get(to);
			
			if (from < to && (to + 1) < songs.size()) {
			}
			
			service.moveUpNextSong(fromSong, to);
			
			// The moved song takes the mode and header of the song it replaced, so dragging across
			// sections moves it into the other section.
			fromSong.setClearMode(toSong.getClearMode());
			fromSong.setHeader(toSong.getHeader());
			fromSong.setIndex(toSong.getIndex());
			
			ArrayAdapter<UpNextSong> adapter = (ArrayAdapter<UpNextSong>)upNextView.getAdapter();
			adapter.remove(fromSong);
			adapter.insert(fromSong, to);
			
			songs.remove(from);
			songs.add(to, fromSong);
			
			int upNextSongsTotal = 0;
			
			for (int x = 0; x < songs.size(); x++) {
				UpNextSong song = songs.get(x);
				
				if (song.getClearMode().equals(UpNextClearMode.UP_NEXT)) {
					upNextSongsTotal += 1;
				}
				
				// Renumbers every song to its new position; the PLAY_NEXT action depends on
				// getIndex matching the position.
				song.setIndex(x);
			}
			
			if (hasBothSections) {				
				String newHeader = getActivity().getString(R.string.up_next_with_colon) + " ";
				
				// The singular string is used for counts of 0 and 1, the plural string above that.
				if (upNextSongsTotal <= 1) {
					newHeader += String.format(getActivity().getString(R.string.song_lower), upNextSongsTotal);
				} else {
					newHeader += String.format(getActivity().getString(R.string.songs_lower), upNextSongsTotal);
				}
				
				// New header text goes only to the leading run of UP_NEXT songs; the loop stops at
				// the first song of another mode.
				for (int x = 0; x < songs.size(); x++) {
					UpNextSong song = songs.get(x);
					
					if (!song.getClearMode().equals(UpNextClearMode.UP_NEXT)) {
						break;
					}
					
					song.setHeader(newHeader);
				}
				
				headerTextView.setText(songs.get(0).getHeader());								
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	@Override
	public void updateListDisplay() {
		setUpView(LibraryInformation.getInstance().getUpNextSongs());
	}
	
	@Override 
	protected void handleUnhandledLibraryObjectClicked(UpNextSong obj) {
		service.playUpNextSong(obj, false);
	}
	
	private void setupReorderAction() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		listViewController = new SpecificDragSortController(listView);
		
		// The preference defaults to false, which means a long press on the highlighted area
		// starts the drag.
		if (prefs.getBoolean("reorderUpNextWithArtwork", false)) {
			// drag starts on the artwork
			listViewController.setDragInitMode(DragSortController.ON_DRAG);				
			listViewController.setDragHandleId(R.id.icon);
		} else {
			// drag starts on a long press of the row
			listViewController.setDragInitMode(DragSortController.ON_LONG_PRESS);
			listViewController.setDragHandleId(R.id.highlightArea);
		}					
		
		listView.setOnTouchListener(listViewController);
		listView.setDropListener(UpNextViewFragment.this);
	}
	
	private void initializeListViewHeader() {
		headerTextView = (TextView)topHeader.findViewById(R.id.lblHeader);
		headerDropDown = (ImageWithDropDown)topHeader.findViewById(R.id.spinner);
		
		// The header is disabled so the row itself does not react, while its drop-down is enabled
		// separately below.
		topHeader.setEnabled(false);
		
		ListViewItemDropDownHelper.setUpDropDownForListView(headerDropDown);
		
		headerDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				// The header menu always acts on the first song; position 0 passes CLEAR_UP_NEXT
				// to the list's drop-down handling, the same action code the listener in
				// setUpListeners handles.
				UpNextSong song = songs.get(0);
				
				switch (position) {
				case 0:
					// clear music
					dropDownListView.performDropDownSelected(song, ItemDropDownAction.CLEAR_UP_NEXT);
					break;
				default:
					break;
				}
			}
		});
		
		// Menu entries come from a resource array, and only the first entry is handled above.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.up_next_header_song_spinner, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		headerDropDown.setAdapter(adapter);
		headerDropDown.setEnabled(true);
		
		listView.addHeaderView(topHeader);
	}
	
	private void setUpView(List<UpNextSong> songs) {
		this.songs = songs;
		
		upNextView.setItems(songs, true);	
		
		updateTopHeader();
	}
	
	private void updateTopHeader() {
		// The header is hidden for both null and empty lists, and otherwise shows the first song's
		// header text.
		if (songs == null || songs.size() == 0) {
			topHeader.setVisibility(View.GONE);
		} else {
			topHeader.setVisibility(View.VISIBLE);
			headerTextView.setText(songs.get(0).getHeader());
		}
	}
	
	private void setUpListeners() {
		upNextView.setOnItemClickListener(
			new AdapterView.OnItemClickListener () {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {              
			   	 	UpNextSong song = (UpNextSong)parent.getItemAtPosition(position);		  
			   	 	dispatchLibraryObjectClicked(song);
            	}
		});
		
		upNextView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {

			@Override
			public void itemClicked(Object item, int action) {
				UpNextSong song = (UpNextSong)item;
				
				switch (action) {
				case ItemDropDownAction.REMOVE: // remove from queue
					service.removeUpNextSong(song);
					
					break;
				
				case ItemDropDownAction.PLAY_NEXT: // move to top of queue
					// PLAY_NEXT reuses drop to move the song from its current index to position 0.
					drop(song.getIndex(), 0);					
					
					break;
				
				case ItemDropDownAction.CLEAR_UP_NEXT: // clear music
					// Clears only the section the song belongs to, by passing the song's own clear
					// mode.
					service.clearUpMusic(song.getClearMode());
					break;
				default:
					break;
				}								
			}			
        });
	}
	
	//endregion
	
	//region Getters/Setters
	
	@Override
	public int getLayoutResId() {
		return R.layout.up_next_fragment;
	}
	
	//endregion
	
	//region INotificationListener Implementation	
	
	private static final NotificationType[] s_interestedTypes = new NotificationType[] { 
		NotificationType.GET_UP_NEXT_SONGS_FINISHED,
	    NotificationType.GET_UP_NEXT_SONGS_FAILED
	};

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
		case GET_UP_NEXT_SONGS_FINISHED:			
			// The first load, or the first load after a failure, goes through setUpView; later
			// loads swap songs and refill the existing adapter in place.
			if (songs == null) {
				setUpView((List<UpNextSong>)(notification.getBody()));
			} else {
				ArrayAdapter<UpNextSong> adapter = (ArrayAdapter<UpNextSong>)upNextView.getAdapter();
				songs = (List<UpNextSong>)(notification.getBody());
				
				adapter.clear();
				adapter.addAll((List<UpNextSong>)(notification.getBody()));
				adapter.notifyDataSetChanged();
				
				updateTopHeader();				
			}
			
			break;
		case GET_UP_NEXT_SONGS_FAILED:			
			// Sets songs to null, so the next success goes through setUpView again.
			setUpView(null);
				
			break;
		default:
			break;
		}
	}
	
	//endregion
}
