/*
 * Shows radio stations in a list whose header rows hold a horizontally scrolling strip of featured
 * stations above a "my stations" title. Once the activity exists, it wires row clicks, builds both
 * headers and attaches them to the inner ListView, then subscribes to the notification emitter; it
 * unsubscribes when the view is destroyed. Station data comes from the shared library database,
 * either when updateListDisplay is called or when a GET_ALL_TUNES_RADIO_STATIONS_FINISHED
 * notification carries the list. Both paths go through setUpWithTunesStations, which rebuilds the
 * featured adapter and hides the featured section when it is empty. Attaching the service asks it
 * to load all stations when the database exists but has not loaded them yet.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.HorizontalListView;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.grid.SimpleFeaturedTunesRadioStationGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class TunesRadioViewFragment extends MediaViewFragment<TunesRadioStation> implements INotificationListener<NotificationType> {
	// so we can name any log messages
	private static final String TAG = TunesRadioViewFragment.class.getSimpleName();
	
	//region Members

	private TextView headerTextView;

	/**
	 * Created in setupListViewHeaders, so it stays null until onActivityCreated has run;
	 * setUpWithTunesStations and onSaveInstanceState check it for that reason.
	 */
	private HorizontalListView featuredList;
		
	private LinearLayout featuredHeader = null;
	private View featuredBasicHeader = null;
	private View topHeader = null;
	/**
	 * Starts as an empty list so the adapter built during header setup has something to show
	 * before data arrives; it is replaced only when the database returns a non-null featured list.
	 */
	private List<TunesRadioStation> featuredStations = new ArrayList<TunesRadioStation>();
	private SimpleFeaturedTunesRadioStationGridAdapter featuredAdapter = null;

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

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
			
		// Listeners and headers are set up after super, and before the restore below, because
		// setupListViewHeaders is what creates featuredList; restoring first would call
		// setSelection on null.
		setUpStationsListeners();
		setupListViewHeaders();
		
		if (savedInstanceState != null) {
			// restore list position
			
			featuredList.setSelection(savedInstanceState.getInt("item", 0));
		}
		
		mediaList.setAdapterClassName("com.ixrelin.retune.ui.adapters.SimpleTunesRadioStationAdapter", true);
				
		// Subscribes with the same array that onDestroyView removes, so the fragment stops
		// receiving notifications once its view is gone.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void updateListDisplay() {
		// Unlike setLibraryServiceCommunicator, this path does not check the database for null, so
		// the database must exist when the display is refreshed.
		setUpWithTunesStations(LibraryInformation.getInstance().getTunesRadioDatabase().getTunesRadioStations());	
	}
	
	@Override 
	protected void handleUnhandledLibraryObjectClicked(TunesRadioStation obj) {
		service.cueStationFromTunesRadio(obj);
	}
	
	@Override
	public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {		
		super.setLibraryServiceCommunicator(service);
		
		// A load is requested only when the database exists and its stations are not loaded yet;
		// the result comes back later as GET_ALL_TUNES_RADIO_STATIONS_FINISHED and is handled in
		// handleNotification.
		if (LibraryInformation.getInstance().getTunesRadioDatabase() != null && (!LibraryInformation.getInstance().getTunesRadioDatabase().isTunesRadioStationsLoaded())) {
			service.getAllTunesRadioStations();
		}
	}
	
	private void setUpWithTunesStations(List<TunesRadioStation> stations) {	
		// If the database has no featured list, the previous featuredStations is kept rather than
		// cleared.
		if (LibraryInformation.getInstance().getTunesRadioDatabase().getFeaturedTunesRadioStations() != null) {
			featuredStations = LibraryInformation.getInstance().getTunesRadioDatabase().getFeaturedTunesRadioStations();
		}
		
		if (featuredList != null) {
			// A new adapter is built on every refresh; the featured click listener reads the
			// featuredAdapter field at click time, so it always uses the latest one.
			featuredAdapter = new SimpleFeaturedTunesRadioStationGridAdapter(getActivity(), featuredList, featuredStations);
			featuredList.setAdapter(featuredAdapter);
			
			int visibility = View.VISIBLE;
			// With zero featured stations, both the featured title and the strip become GONE,
			// while the "my stations" header stays visible.
			if (featuredAdapter.getCount() == 0){ visibility = View.GONE; }
			
			featuredBasicHeader.setVisibility(visibility);
			featuredList.setVisibility(visibility);
		}
		
		mediaList.setItems(stations, true);
	}
	
	/**
	 * The item is read through parent.getItemAtPosition rather than by index into the data, so the
	 * list itself resolves the position.
	 */
	protected void setUpStationsListeners() {
		mediaList.setOnItemClickListener(
			new AdapterView.OnItemClickListener () {
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {              
			   	 	TunesRadioStation station = (TunesRadioStation)parent.getItemAtPosition(position);		  
			   	 	dispatchLibraryObjectClicked(station);
            	}
		});
	}
	
	protected void setupListViewHeaders() {
		// Header holding the featured stations title and a horizontal list of featured stations
		featuredHeader = new LinearLayout(this.getActivity());
		featuredHeader.setOrientation(LinearLayout.VERTICAL);
		featuredHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		// Inflated with a null parent, which is why layout params are set by hand on the next
		// line.
		featuredBasicHeader = inflater.inflate(R.layout.basic_header,  null);
		featuredBasicHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		TextView featuredHeaderTextView = (TextView)featuredBasicHeader.findViewById(R.id.lblHeader);
		featuredHeaderTextView.setText(R.string.featured_stations);
		
		featuredHeader.addView(featuredBasicHeader);
				
		topHeader = inflater.inflate(R.layout.basic_header, null);
		topHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		headerTextView = (TextView)topHeader.findViewById(R.id.lblHeader);
		headerTextView.setText(R.string.my_stations);
		
		featuredList = new HorizontalListView(this.getActivity(), null);		
		// Height is 150 passed through DisplayInformation.convertDpToPixel, with the result
		// truncated to int.
		featuredList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)DisplayInformation.convertDpToPixel(150, this.getActivity())));
		featuredHeader.addView(featuredList);
		
		// When the same fragment instance creates its view again, the existing adapter is kept and
		// attached to the new strip.
		if (featuredAdapter == null){
			featuredAdapter = new SimpleFeaturedTunesRadioStationGridAdapter(getActivity(), featuredList, featuredStations);			
		}
		
		featuredList.setAdapter(featuredAdapter);
		featuredList.setEnabled(true);
		
		featuredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TunesRadioStation station = (TunesRadioStation)featuredAdapter.getItem(position);
				service.cueStationFromTunesRadio(station);
			}
		});
		
		ListView listView = (ListView)mediaList.getListView();
		// Header order sets display order: the featured block first, then the "my stations" title;
		// both are added as non-selectable rows.
		listView.addHeaderView(featuredHeader, null, false);
		listView.addHeaderView(topHeader, null, false);
		listView.setDividerHeight(0);
		
		// Hidden at startup when there are no featured stations; setUpWithTunesStations makes the
		// section visible again once data arrives.
		if (featuredAdapter.getCount() == 0) {
			featuredBasicHeader.setVisibility(View.GONE);
			featuredList.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the strip's first visible position under "item", which onActivityCreated reads
		// back; 0 is stored when the strip does not exist.
		if (featuredList != null) {
			// save list position
			outState.putInt("item", featuredList.getFirstVisiblePosition());
		} else {
			outState.putInt("item", 0);
		}
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.tunes_radio_station_fragment;
	}
	
	//endregion
	
	//region INotificationListener Implementation	
	
	private static final NotificationType[] s_interestedTypes = new NotificationType[] { 
		NotificationType.GET_ALL_TUNES_RADIO_STATIONS_FINISHED,
		NotificationType.UPDATE_PLAYER_STATUS,
		NotificationType.CREATE_STATION_FINISHED
	};

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch (notification.getType()) {
		case GET_ALL_TUNES_RADIO_STATIONS_FINISHED:
			// The body is cast to a station list without a check, so the sender must put a List of
			// TunesRadioStation in it.
			setUpWithTunesStations((List<TunesRadioStation>)(notification.getBody()));
			break;
		case UPDATE_PLAYER_STATUS:
			// Player status changes only redraw rows; both adapters are notified so the rows of
			// both lists can reflect the new status.
			mediaList.getAdapter().notifyDataSetChanged();
			
			if (featuredAdapter != null){
				featuredAdapter.notifyDataSetChanged();
			}
			
			break;
		case CREATE_STATION_FINISHED:
			// Reloads stations after a station is created only when a service is attached and the
			// database reports its stations as not loaded.
			if (service != null && LibraryInformation.getInstance().getTunesRadioDatabase() != null && (!LibraryInformation.getInstance().getTunesRadioDatabase().isTunesRadioStationsLoaded())) {
				service.getAllTunesRadioStations();
			}
			
			break;
		default:
			break;
		}
	}
	
	//endregion
}
