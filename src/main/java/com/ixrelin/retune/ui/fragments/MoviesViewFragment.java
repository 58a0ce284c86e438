/*
 * Lists movies and cues one through the service when it is tapped. The list is filled from the
 * current database in updateListDisplay, or from the GET_ALL_MOVIES_FINISHED notification that
 * follows the getAllMovies request made when the service is attached and no movies are stored yet.
 * An UPDATE_PLAYER_STATUS notification redraws the existing rows without replacing them.
 * Notification registration lasts from onCreateView to onDestroyView.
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
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class MoviesViewFragment extends MediaViewFragment<Movie> implements INotificationListener<NotificationType>{
	private static final String TAG = MoviesViewFragment.class.getSimpleName();
	/**
	 * Both types are registered and removed together through this single array.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.GET_ALL_MOVIES_FINISHED,
		NotificationType.UPDATE_PLAYER_STATUS
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv = super.onCreateView(inflater, container, savedInstanceState);

		setUpMoviesListeners();
		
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
        // set up the list of movies
        setUpWithMovies(LibraryInformation.getInstance().getCurrentDatabase().getMovies());
	}

	
	@Override
	protected void handleUnhandledLibraryObjectClicked(Movie movie){
		// With no outside listener set, a tap starts playback of the movie instead of opening
		// another screen.
		service.cueMovie(movie);
	}

	@Override
	public void setLibraryServiceCommunicator(LibraryCommunicatorService service){
		super.setLibraryServiceCommunicator(service);
    	// A null movie list counts as not loaded and triggers the request; an empty list does not.
    	if(LibraryInformation.getInstance().getCurrentDatabase().getMovies() == null){
    		service.getAllMovies();
    	}
	}
	

	
	private void setUpWithMovies(List<Movie> movies){
		mediaList.setItems(movies, true);
	}
	
	private void setUpMoviesListeners(){
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is expected to be a Movie, since the list is only filled
				// through setUpWithMovies.
				Movie clickedMovie = (Movie)parent.getItemAtPosition(position);				
				dispatchLibraryObjectClicked(clickedMovie);
			}

        });
	}
	
	
	@Override
	public int getLayoutResId(){
		return R.layout.movies_fragment;
	}
	
	
	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType()){
		case GET_ALL_MOVIES_FINISHED:
			// The notification body is taken to be the full movie list and replaces the list's
			// items.
			setUpWithMovies((List<Movie>)notification.getBody());
			break;
		case UPDATE_PLAYER_STATUS:
			// Redraws the current rows so they can reflect the new player status; the items
			// themselves stay the same.
			mediaList.getAdapter().notifyDataSetChanged();
		default:
			break;
		}		
	}
}
