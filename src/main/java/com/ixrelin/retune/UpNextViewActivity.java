/*
 * Shows the up-next queue and its history as two fragments, switched through a drop-down list in
 * the action bar, plus a mini now-playing fragment taken from the layout. When the library service
 * is running, onCreate builds the list navigation, shows the saved or first entry, subscribes to
 * notifications and may show a one-time reorder hint; otherwise it defers to the base class's
 * not-running handling. When the service binds, the shown fragments receive its communicator.
 * Notifications either recreate the activity, report network errors through the base class, or
 * close it and sometimes open another activity.
 */
package com.ixrelin.retune;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.CueMediaNetworkErrorBody;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.UpNextHistoryViewFragment;
import com.ixrelin.retune.ui.fragments.UpNextViewFragment;

import java.util.ArrayList;
import java.util.List;

public class UpNextViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {

	private static final String TAG = UpNextViewActivity.class.getSimpleName();
	
	/**
	 * Registered in onCreate and removed in onDestroy; the history and song-list fetch failures
	 * have no case in handleNotification, so they pass through the switch with no action.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.THEME_UPDATED,
		NotificationType.DISCONNECT_FROM_LIBRARY, 
		NotificationType.REBUILD_CONNECTION, 
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.GET_UP_NEXT_HISTORY_FAILED,
		NotificationType.GET_UP_NEXT_SONGS_FAILED,
		NotificationType.CUE_UP_NEXT_SONG_FAILED,
		NotificationType.REMOVE_UP_NEXT_SONG_FAILED,
		NotificationType.CLEAR_UP_NEXT_FAILED,
		NotificationType.SWITCH_DATABASES
	};
	
	/**
	 * serviceBound and serviceUnbound push the service communicator to each listener held here.
	 */
	private List<TabListener<? extends MediaViewFragment<?>>> mediaVews = new ArrayList<TabListener<? extends MediaViewFragment<?>>>();
	/**
	 * Fragment now attached in the up_next container; both the list navigation listener and
	 * TabListener.onTabSelected assign it, and serviceBound hands it the communicator.
	 */
	private MediaViewFragment<?> currentView = null;
	/**
	 * Stays -1 until the first selection, so the reselect check in the navigation listener cannot
	 * match before any fragment is shown.
	 */
	private int currentViewedFragment = -1;
	
	/**
	 * Found in the inflated layout rather than created here, so serviceBound null-checks it before
	 * passing the communicator.
	 */
	private NanoNowPlayingViewFragment nowPlaying = null;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_next_view);
		
		nowPlaying = (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);
		
		if(!checkIfServiceIsRunning())
			handleWhenServiceIsNotOn();
		else {
			// Set up the action bar.
			final ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setDisplayShowTitleEnabled(false);
			
			// Defaults to the first entry; a recreated activity reuses the position stored by
			// onSaveInstanceState.
			int index = 0;
			
			if(savedInstanceState != null) {
				index = savedInstanceState.getInt("actionBarIndex");
				Log.e(TAG, "Using index of: " + index);
			}
			
			
			// These two lists are parallel: navigation position i shows itemNames[i] and a
			// fragment of fragmentClasses[i], and the name doubles as the fragment tag, so both
			// lists must be added to in the same order.
			final List<String> itemNames = new ArrayList<String>();
			final List<Class<? extends MediaViewFragment<?>>> fragmentClasses = new ArrayList<Class<? extends MediaViewFragment<?>>>();
			
			itemNames.add(getString(R.string.up_next));
			fragmentClasses.add(UpNextViewFragment.class);
			
			itemNames.add(getString(R.string.history));
			fragmentClasses.add(UpNextHistoryViewFragment.class);
			
			// One cached fragment per entry, all null at first and filled on first selection.
			final MediaViewFragment<?>[] currentFragments = new MediaViewFragment[itemNames.size()];
			
			SpinnerAdapter spinner = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, itemNames);
			ActionBar.OnNavigationListener listener = new ActionBar.OnNavigationListener() {
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					
					try {
						// Reselecting the shown entry returns before commit; otherwise the current
						// fragment is detached in the same transaction that shows the new one.
						if(currentView != null && currentViewedFragment == itemPosition)
							return true;
						else if(currentView != null)
							transaction.detach(currentView);
						
						if(currentFragments[itemPosition] == null) {
							// After recreation the fragment manager can still hold a fragment
							// under this tag, so it is reattached instead of adding a second copy;
							// only when none exists is a new one made and added.
							currentFragments[itemPosition] = (MediaViewFragment<?>)getFragmentManager().findFragmentByTag(itemNames.get(itemPosition));
							
							if(currentFragments[itemPosition] == null) {
								currentFragments[itemPosition] = (MediaViewFragment<?>)Fragment.instantiate(UpNextViewActivity.this, fragmentClasses.get(itemPosition).getName());
								transaction.add(R.id.up_next, currentFragments[itemPosition], itemNames.get(itemPosition));
							}
							else {
								transaction.attach(currentFragments[itemPosition]);
							}
						}
						else {
							transaction.attach(currentFragments[itemPosition]);
						}
						
						currentView = currentFragments[itemPosition];
						// service can still be null here if binding has not finished; serviceBound
						// later gives currentView the communicator, and other cached fragments get
						// it again whenever they are selected.
						currentFragments[itemPosition].setLibraryServiceCommunicator(service);
						currentViewedFragment = itemPosition;
						
						transaction.commit();
					}
					catch(Exception ex) {
							// Failures while switching views are ignored.
					}
					
					return true;
				}
			};
			// The listener is then called directly so a fragment is shown even if selecting the
			// already selected position raises no callback; a second call for the same position
			// returns early.
			actionBar.setListNavigationCallbacks(spinner, listener);
			
			// Always call the listener
			listener.onNavigationItemSelected(index, 0);
			
			// Restore the actionBar's state
			actionBar.setSelectedNavigationItem(index);

			// Subscribed only when the service was running, while onDestroy removes the listener
			// in both cases.
			NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
			
			tryToDisplayReorderDialog();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// Stores the list position for onCreate, e.g. 1 when History is shown.
		outBundle.putInt("actionBarIndex", getActionBar().getSelectedNavigationIndex());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.up_next_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Runs once the base class has bound the library service: every TabListener, the current
     * fragment and the mini now-playing fragment receive the communicator, then the service is
     * told to start watching for the app going to the background.
     */
    protected void serviceBound() {
    	super.serviceBound();
    	
    	for(TabListener<? extends MediaViewFragment<?>> tabListener : mediaVews) {
    		tabListener.setLibraryServiceCommunicator(service);
    	}
    	
    	if(currentView != null) {
			currentView.setLibraryServiceCommunicator(service);
    	}
    	
    	if(nowPlaying != null) {
    		nowPlaying.setLibraryServiceCommunicator(service);
    	}
    	
    	service.startWatchingForAppInBackground();
    }
    
    /**
     * Only TabListeners are cleared here; currentView and nowPlaying keep the reference they were
     * given.
     */
    protected void serviceUnbound() {
    	super.serviceUnbound();
    	
    	for(TabListener<?> listener : mediaVews) {
    		listener.setLibraryServiceCommunicator(null);
    	}
    }
    
    /**
     * The flag defaults to true and is written false before the dialog appears, so the hint shows
     * on the first call only, even if it is never dismissed; apply() saves asynchronously.
     */
    public void tryToDisplayReorderDialog() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean showReorderDialog = prefs.getBoolean("displayReorderDialog", true);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("displayReorderDialog", false);
		editor.apply();
		
    	if(showReorderDialog) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.reorder_support_title);
	    	builder.setMessage(R.string.reorder_support_desc);
	    	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	});
	    	
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
    	}
    }
    
    private void handleCueMediaFailed(CueMediaNetworkErrorBody error) {
		error.getLibraryObject();
		
		// Reports the cue failure through the base class handler with the movie-cue message.
		handleNetworkError(R.string.communication_error, R.string.failed_to_cue_movie, error);
    }
    
	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		Log.e(TAG, "I saw this notification: " + notification.getType());
		
		// Each error case passes the notification body to handleNetworkError with a matching
		// message; the remaining cases recreate or close the activity.
		switch(notification.getType()) {
			case THEME_UPDATED:
				// recreate() rebuilds the activity so the new theme takes effect.
				recreate();
				break;
			case CUE_UP_NEXT_SONG_FAILED:
				handleNetworkError(R.string.communication_error, R.string.failed_to_play_upcoing_song, notification.getBody());
				break;
			case REMOVE_UP_NEXT_SONG_FAILED:
				handleNetworkError(R.string.communication_error, R.string.failed_to_remove_upcoing_song, notification.getBody());
				break;
			case DISCONNECT_FROM_LIBRARY: {
				// Library selection is opened only when this activity is the root of its task, so
				// finishing does not leave the task with no activity.
				if(isTaskRoot()) {
					Intent selectLibraryIntent = new Intent(this, SelectLibraryViewActivity.class);
					
					startActivity(selectLibraryIntent);
				}
			
				finish();
				} break;
			case REBUILD_CONNECTION:
				Intent connectIntent = new Intent(UpNextViewActivity.this, ConnectingActivity.class);
				// The extra tells ConnectingActivity to listen for the connection before this
				// activity closes.
				connectIntent.putExtra("listenForConnection", true);
				startActivity(connectIntent);
				finish();
				break;
			case CLEAR_UP_NEXT_FAILED:
				handleNetworkError(R.string.communication_error, R.string.failed_to_clear_up_next_songs, notification.getBody());
				break;
			case SWITCH_DATABASES:
			case DISCONNECT_IN_BACKGROUND: {
				finish();
				} break;
		}
	}

	
	/**
	 * ActionBar tab listener that creates a fragment of the given class on first selection,
	 * attaches it on later selections and detaches it on unselection; it keeps the service
	 * communicator so a fragment created later still receives it.
	 */
	public class TabListener<T extends MediaViewFragment<?>> implements ActionBar.TabListener {

		private String tag = "";
		private Class<T> cls;
		private final Activity mActivity;
		private MediaViewFragment<?> mFragment;
		private LibraryCommunicatorService service;
		
		public TabListener(Activity activity, Class clazz) {
			mActivity = activity;
			cls = clazz;
			// The simple class name is the fragment tag, so a fragment kept by the fragment
			// manager from a saved state is found again by it.
			tag = clazz.getSimpleName();
			
			mFragment = (MediaViewFragment<?>)activity.getFragmentManager().findFragmentByTag(tag);
			
			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, deactivate it, because our
			// initial state is that a tab isn't shown.
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			currentView = mFragment;
			
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				Log.e(TAG, "adding in: " + cls.getSimpleName());
				mFragment = (MediaViewFragment<?>)Fragment.instantiate(mActivity,
					cls.getName());
				
				// Gets whatever communicator was last stored, which is null until
				// setLibraryServiceCommunicator has been called with a service.
				mFragment.setLibraryServiceCommunicator(service);
				
				ft.add(R.id.up_next, mFragment, tag);
			} else {
				// If it exists, simply attach it in order to show it
				Log.e(TAG, "attaching: " + mFragment.getClass().getSimpleName());
				ft.attach(mFragment);
			}
		}
	
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// Detach the fragment, because another one is being attached
				Log.e(TAG, "Removing: " + mFragment.getClass().getSimpleName());
				ft.detach(mFragment);
			}
		}
	
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
		
		/**
		 * Stores the communicator for a fragment created later and forwards it to an existing one;
		 * passing null clears both.
		 */
		public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
			this.service = service;
			
			if(mFragment != null)
				mFragment.setLibraryServiceCommunicator(service);
		}
	}
}
