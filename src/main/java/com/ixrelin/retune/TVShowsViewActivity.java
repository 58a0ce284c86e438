/*
 * Shows the TV shows of one series, chosen by name from saved state or from the launching intent.
 * The screen also holds an optional series list and an optional mini now-playing fragment. If the
 * library service is not running, only the fallback handler runs; no fragments are looked up and
 * no listener is added. Clicks in the series list change the selection in place. The bound service
 * is handed to the fragments, and notifications either recreate the screen, show an error dialog
 * or close it.
 */
package com.ixrelin.retune;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.SeriesViewFragment;
import com.ixrelin.retune.ui.fragments.TVShowsViewFragment;

public class TVShowsViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {

	@SuppressWarnings("unused")
	private static final String TAG = TVShowsViewActivity.class.getSimpleName();
	public static final String SELECTED_SERIES = "selectedSeries";
	
	/**
	 * Only these notification types reach handleNotification; the same array is used for
	 * registration and removal.
	 */
	private static final NotificationType[] s_interestedTypes = new NotificationType[] {
		NotificationType.THEME_UPDATED,
		NotificationType.GET_ALL_TV_SHOWS_FINISHED,
		NotificationType.GET_ALL_TV_SHOWS_FAILED,
		NotificationType.CUE_RADIO_STATION_FAILED,
		NotificationType.DISCONNECT_FROM_LIBRARY,
		NotificationType.REBUILD_CONNECTION,
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.SWITCH_DATABASES
	};
	
	private TVShowsViewFragment showsView;
	private SeriesViewFragment seriesView;
	private NanoNowPlayingViewFragment nowPlaying;
	
	private Series selectedSeries;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_shows_view);
		
		if (!checkIfServiceIsRunning()) {
			handleWhenServiceIsNotOn();
		} else {
			showsView = (TVShowsViewFragment)getFragmentManager().findFragmentById(R.id.tv_shows);
			seriesView = (SeriesViewFragment)getFragmentManager().findFragmentById(R.id.series);
			nowPlaying = (NanoNowPlayingViewFragment)getFragmentManager().findFragmentById(R.id.miniNowPlaying);
			
			// Saved state comes first so that a series chosen by clicking survives recreation, for
			// example the recreate triggered by THEME_UPDATED; the intent is used only on first
			// launch.
			Bundle extras = savedInstanceState;
			if (extras == null) {
				extras = getIntent().getExtras();
			}
			
			String selectedSeriesName = extras.getString(SELECTED_SERIES);
			// The series is looked up by name in the current database; the name saved at
			// onSaveInstanceState is read back here.
			selectedSeries = LibraryInformation.getInstance().getCurrentDatabase().getSeries(selectedSeriesName);
			
			showsView.setSelectedSeries(selectedSeries);
			setTitle(selectedSeries.getName());
			
			setupForSeries();
			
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
		getMenuInflater().inflate(R.menu.library_view_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void serviceBound() {
		super.serviceBound();
		
		showsView.setLibraryServiceCommunicator(service);
		
		if (nowPlaying != null) {
			nowPlaying.setLibraryServiceCommunicator(service);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(SELECTED_SERIES, selectedSeries.getName());
	}
	
	private void setupForSeries() {
		// Without the series list in the layout there is no click handling, and the series stays
		// the one chosen in onCreate.
		if (seriesView != null) {
			seriesView.setHighLightRow(selectedSeries.getIndex());
			seriesView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Series> () {
				@Override
				public void libraryObjectClicked(Series libraryObject) {
					setTitle(libraryObject.getName());
					// The field is updated so that onSaveInstanceState stores the newly clicked
					// series.
					selectedSeries = libraryObject;
					
					showsView.setSelectedSeries(libraryObject);
					
					seriesView.setHighLightRow(libraryObject.getIndex());
					
					// The list is redrawn only after the fragment has been given the new series.
					showsView.updateListDisplay();
				}
			});
		}
	}

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
			case THEME_UPDATED: {
				// Recreating reruns onCreate with the saved state, which keeps the selected series
				// and applies the new theme.
				recreate();
				break;
			}
			
			case GET_ALL_TV_SHOWS_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_tv_shows, notification.getBody());
				break;
			}
			
			case CUE_RADIO_STATION_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_cue_radio_station, notification.getBody());
				break;
			}
			
			case SWITCH_DATABASES:
			case REBUILD_CONNECTION:
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY:
				// Switching databases or losing the connection makes this series data out of date,
				// so the screen closes.
				finish();
				break;
		}
	}
}
