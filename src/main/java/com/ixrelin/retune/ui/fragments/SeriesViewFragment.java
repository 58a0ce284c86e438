package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.TVShowsViewActivity;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.notifications.NotificationType;

import java.util.List;

/**
 * Custom Fragment for viewing all of the available TVShow Series
 * 
 */
public class SeriesViewFragment extends MediaViewFragment<Series> implements INotificationListener<NotificationType> {

	/**
	 * Notifications are only received between onCreateView and onDestroyView.
	 */
	private static final String TAG = SeriesViewFragment.class.getSimpleName();

	//Notification types this fragment listens for
	private static final NotificationType[] s_interestedTypes = { NotificationType.GET_ALL_SERIES_FINISHED, NotificationType.UPDATE_PLAYER_STATUS };

	
	
	//Currently selected series; the full list is only shown while this is null
	private Series selectedSeries = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate the layout through MediaViewFragment, then hook up the series list
		View view = super.onCreateView(inflater, container, savedInstanceState);		
		setUpSeriesListeners();
		// Registration is paired with removal in onDestroyView so notifications never reach this
		// fragment once its view is gone.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}


	@Override
	public void updateListDisplay() {		
		// The list is rebuilt only when no series is selected and the database reports series as
		// loaded. Otherwise the current display is left as is.
		if ( selectedSeries == null && LibraryInformation.getInstance().getCurrentDatabase().isSeriesLoaded())
			setUpWithSeries(LibraryInformation.getInstance().getCurrentDatabase().getSeries());
	}	

	@Override
	protected void handleUnhandledLibraryObjectClicked(Series item) {
		//Launch TVShowsView when a series is tapped
		Intent tvShowView = new Intent( getActivity(), TVShowsViewActivity.class);

		// The series is passed to the activity by name, not by id.
		tvShowView.putExtra( "selectedSeries", item.getName());
		startActivity(tvShowView);		
	}

	/** Function to set up the series list with a list of series items
	 * 
	 * @param newSeries List of series to display
	 */
	private void setUpWithSeries(List<Series> newSeries) {
		mediaList.setItems( newSeries, true);
	}

	/**Function to set up listeners on series items*/
	private void setUpSeriesListeners() {
		//Set a small function to execute when an item in the inner ListView is pressed.
		mediaList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The item comes from the adapter view, so the position is resolved by the
				// adapter.
				Series series = (Series)adapterView.getItemAtPosition(position);
				dispatchLibraryObjectClicked(series);
			}				
		});

	}
	
	

	@Override
	public int getLayoutResId() {
		return R.layout.series_fragment;
	}


	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
		case GET_ALL_SERIES_FINISHED:
			setUpWithSeries((List<Series>)notification.getBody());
			break;
		case UPDATE_PLAYER_STATUS:			
			// A player status change goes through updateListDisplay, so the same selection and
			// loaded checks apply.
			updateListDisplay();	
			break;
		default:
			break;
		}	
	}



}
