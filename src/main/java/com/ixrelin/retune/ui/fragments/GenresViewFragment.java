/*
 * Shows the library's genres in a list and turns taps and drop-down choices into service requests.
 * The list is filled either from the current database, once its genres are loaded, or from the
 * GET_ALL_GENRES_FINISHED notification that follows the getAllGenres request made when the service
 * is attached. Tapping a row goes through dispatchLibraryObjectClicked; with no listener set, the
 * fragment opens ArtistsViewActivity for that genre. Registration with NotificationEmitter happens
 * in onCreateView and is undone in onDestroyView, so notifications only reach the fragment while
 * its view exists.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.retune.ArtistsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class GenresViewFragment extends MediaViewFragment<Genre> implements INotificationListener<NotificationType>{
	private static final String TAG = GenresViewFragment.class.getSimpleName();
	/**
	 * The only notification type handled here; the same array is used for adding and for removing
	 * the listener, so the two calls match.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.GET_ALL_GENRES_FINISHED
	};
	private Genre selectedGenre = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv = super.onCreateView(inflater, container, savedInstanceState);
		setUpGenreListeners();
        // Registered only after the list listeners are wired, so a finished-genres notification
        // always lands on a fully set up list.
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		return rv;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	@Override
	public void updateListDisplay(){
		// Fills the list only when no genre is selected and the database already holds genres;
		// otherwise the list stays as it is until the notification arrives.
		if((selectedGenre == null) && LibraryInformation.getInstance().getCurrentDatabase().isGenresLoaded()){
	    	// set up the list of genres
	        setUpWithGenres(LibraryInformation.getInstance().getCurrentDatabase().getGenres());
		}
	}
	
	@Override
	protected void handleUnhandledLibraryObjectClicked(Genre genre){
		// make sure the artists are loaded
		if(genre.getArtists() == null){
			// Starts loading the artists before the activity opens; the intent itself carries only
			// the genre name, not the genre object.
			service.getArtistsForGenre(genre);
		}
        Intent artistsIntent = new Intent(getActivity(),ArtistsViewActivity.class);
		// The receiving activity must read the same "selectedGenre" key to find the genre.
		artistsIntent.putExtra("selectedGenre", genre.getName());
		startActivity(artistsIntent);		
	}
	

	private void setUpWithGenres(List<Genre> genres){
		mediaList.setItems(genres, true);
	}

	
	private void setUpGenreListeners(){
		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item at the tapped position is expected to be a Genre, since the
				// list is only filled through setUpWithGenres.
				Genre clickedGenre = (Genre)parent.getItemAtPosition(position);				
				dispatchLibraryObjectClicked(clickedGenre);
			}

		});

		mediaList.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener(){

			@Override
			public void itemClicked(Object item, int action) {
				Log.d(TAG,"drop down tapped!");
				// Each drop-down action maps to one UpNextMode for the whole genre; SHUFFLE is the
				// only case that passes the extra true flag.
				Genre genre = (Genre)item;
				CueMusicOptions cueOptions = null;
				// action is the drop down action code
				switch(action){
				case ItemDropDownAction.PLAY_ALL:
					cueOptions = new CueMusicOptions(genre,UpNextMode.PLAY_NOW);
					break;
				case ItemDropDownAction.SHUFFLE:
					cueOptions = new CueMusicOptions(genre,UpNextMode.SHUFFLE,true);
					break;
				case ItemDropDownAction.PLAY_NEXT:
					cueOptions = new CueMusicOptions(genre,UpNextMode.PLAY_NEXT);
					break;
				case ItemDropDownAction.ADD_TO_UP_NEXT:
					cueOptions = new CueMusicOptions(genre,UpNextMode.ADD_TO_UP_NEXT);
					break;
				case ItemDropDownAction.ADD_TO_PLAY_QUEUE:
					cueOptions = new CueMusicOptions(genre,UpNextMode.ADD_TO_PLAY_QUEUE);
					break;
				default:
					break;
				}

				// The options built above go to the service in a single call, whichever action was
				// chosen.
				service.cueMusic(cueOptions);						
			}

		});
		
		
	}	
	
	@Override
	public void setLibraryServiceCommunicator(LibraryCommunicatorService service){
		super.setLibraryServiceCommunicator(service);
    	// Requests genres only when the current database has not loaded them; if they are already
    	// loaded, updateListDisplay shows them without a request.
    	if(!LibraryInformation.getInstance().getCurrentDatabase().isGenresLoaded()){
    		service.getAllGenres();
    	}		
	}
	
	@Override
	public int getLayoutResId(){
		return R.layout.genres_fragment;
	}
	
	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType()){
		case GET_ALL_GENRES_FINISHED:
			// The notification body is taken to be the full genre list and replaces the list's
			// items.
			setUpWithGenres((List<Genre>)notification.getBody());
			break;
		default:
			break;
		}		
	}	
}
