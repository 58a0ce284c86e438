/*
 * Shows the history of past up-next songs in an ItemsDisplayer. Unlike the other fragments, it
 * finds the displayer, wires its listeners and subscribes to notifications all in onCreateView,
 * and it unsubscribes in onDestroyView, so each subscription lasts for exactly one view. Data
 * comes from LibraryInformation.getPastSongs through updateListDisplay, or from a
 * GET_UP_NEXT_HISTORY_FINISHED notification body; on failure, null goes to the displayer.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.UpNextSong;
import com.ixrelin.retune.data.enums.UpNextClearMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class UpNextHistoryViewFragment extends MediaViewFragment<UpNextSong> implements INotificationListener<NotificationType>  {
	// so we can name any log messages
	private static final String TAG = UpNextHistoryViewFragment.class.getSimpleName();
	
	//region Members
	
	private ItemsDisplayer upNextHistoryView;
	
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

		// Must be found before setUpListeners and the subscription, since both use it right away.
		upNextHistoryView = (ItemsDisplayer)view.findViewById(R.id.media_displayer); 		
		
		setUpListeners();
		
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		
		return view;
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	@Override
	public void updateListDisplay() {
		setUpView(LibraryInformation.getInstance().getPastSongs());
	}
	
	@Override 
	protected void handleUnhandledLibraryObjectClicked(UpNextSong obj) {
		// The second argument is true here and false in UpNextViewFragment for the same service
		// call, which is how history playback is told apart from queue playback.
		service.playUpNextSong(obj, true);
	}
	
	private void setUpView(List<UpNextSong> songs) {
		upNextHistoryView.setItems(songs, true);			
	}
	
	private void setUpListeners() {
		upNextHistoryView.setOnItemClickListener(
			new AdapterView.OnItemClickListener () {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {              
			   	 	UpNextSong song = (UpNextSong)parent.getItemAtPosition(position);		  
			   	 	dispatchLibraryObjectClicked(song);
            	}
		});
		
		upNextHistoryView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {

			@Override
			public void itemClicked(Object item, int action) {
				// Only CLEAR_UP_NEXT does anything, and it clears with HISTORY mode whatever row
				// was clicked, so the song itself is not used.
				UpNextSong song = (UpNextSong)item;
				
				switch (action) {
				case ItemDropDownAction.CLEAR_UP_NEXT: // clear music
					service.clearUpMusic(UpNextClearMode.HISTORY);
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
		return R.layout.up_next_history_fragment;
	}
	
	//endregion
	
	//region INotificationListener Implementation	
	
	private static final NotificationType[] s_interestedTypes = new NotificationType[] { 
		NotificationType.GET_UP_NEXT_HISTORY_FINISHED,
	    NotificationType.GET_UP_NEXT_HISTORY_FAILED
	};

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
		case GET_UP_NEXT_HISTORY_FINISHED:			
			setUpView((List<UpNextSong>)(notification.getBody()));
			break;
		case GET_UP_NEXT_HISTORY_FAILED:			
			// On failure, null is handed to the displayer instead of an empty list.
			setUpView(null);
			break;
		default:
			break;
		}
	}
	
	//endregion
}
