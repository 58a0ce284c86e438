/*
 * Shows the TV shows of the selected Series in the base class's mediaList and cues a show through
 * the service when its row is tapped. It listens for GET_ALL_TV_SHOWS_FINISHED and
 * UPDATE_PLAYER_STATUS between onCreateView and onDestroyView. selectedSeries must be set before
 * updateListDisplay runs or a GET_ALL_TV_SHOWS_FINISHED notification arrives, since both
 * dereference it without a null check.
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
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class TVShowsViewFragment extends MediaViewFragment<TVShow> implements
		INotificationListener<NotificationType> {

	@SuppressWarnings("unused")
	private static final String TAG = TVShowsViewFragment.class.getSimpleName();

	private static final NotificationType[] s_interestedTypes = new NotificationType[] {
			NotificationType.GET_ALL_TV_SHOWS_FINISHED,
			NotificationType.UPDATE_PLAYER_STATUS };

	private Series selectedSeries = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		// mediaList is used here, so the listener must be attached after the superclass's
		// onCreateView has run.
		setUpTVShowsListeners();

		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		NotificationEmitter.getInstance()
				.removeListener(s_interestedTypes, this);
	}

	@Override
	public void updateListDisplay() {
		// While the series is not loaded the list is set to null, leaving it empty until
		// GET_ALL_TV_SHOWS_FINISHED refills it.
		if (!selectedSeries.isLoaded()) {
			setUpWithTVShows(null);
		} else {
			setUpWithTVShows(selectedSeries.getShows());
		}
	}

	@Override
	protected void handleUnhandledLibraryObjectClicked(TVShow item) {
		// play the tv show
		service.cueTVShow(item);
	}

	@Override
	public void setLibraryServiceCommunicator(
			LibraryCommunicatorService service) {
		super.setLibraryServiceCommunicator(service);
	}

	/**
	 * Sets up the tv shows view
	 * 
	 * @param shows
	 */
	private void setUpWithTVShows(List<TVShow> shows) {
		mediaList.setItems(shows, true);
	}

	/**
	 * Sets up the tv shows listeners
	 * 
	 */
	private void setUpTVShowsListeners() {

		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TVShow tvShow = (TVShow) parent.getItemAtPosition(position);
				// The tapped show is passed to the base class's dispatchLibraryObjectClicked.
				dispatchLibraryObjectClicked(tvShow);
			}
		});

	}

	@Override
	public int getLayoutResId() {
		return R.layout.tv_shows_fragment;
	}

	/**
	 * @return the selectedSeries
	 */
	public Series getSelectedSeries() {
		return selectedSeries;
	}

	/**
	 * @param selectedSeries
	 *            the selectedSeries to set
	 */
	public void setSelectedSeries(Series selectedSeries) {
		this.selectedSeries = selectedSeries;
	}

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
		case GET_ALL_TV_SHOWS_FINISHED:
			// The notification body is not read; the shows are taken again from selectedSeries.
			setUpWithTVShows(selectedSeries.getShows());
			break;
		case UPDATE_PLAYER_STATUS:
			// Redraws the existing rows so per-row state can reflect the new player status.
			mediaList.getAdapter().notifyDataSetChanged();
			break;
		default:
			break;
		}

	}
}
