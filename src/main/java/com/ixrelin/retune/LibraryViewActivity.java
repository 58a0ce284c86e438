/*
 * Hosts the main library browser. On creation it builds a list of media sections (always six core
 * ones, plus optional ones that depend on what the current and radio databases offer) and a
 * navigation listener that swaps the matching fragment into the library_view container. Fragment
 * instances are cached per list position and reused when found by tag. Once the service binds, the
 * communicator is pushed to the visible fragment, the tab listeners and the mini now-playing
 * fragment. Registered notifications turn library failures into error dialogs, and turn
 * disconnects, database switches or theme changes into finishing, relaunching or recreating the
 * activity.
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryObject;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.Rental;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.CueMediaNetworkErrorBody;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.fragments.AdvancedAlbumsViewFragment;
import com.ixrelin.retune.ui.fragments.AdvancedArtistsViewFragment;
import com.ixrelin.retune.ui.fragments.AdvancedAudioBooksAlbumViewFragment;
import com.ixrelin.retune.ui.fragments.AdvancedCoursesViewFragment;
import com.ixrelin.retune.ui.fragments.AdvancedPodcastSeriesViewFragment;
import com.ixrelin.retune.ui.fragments.AdvancedSeriesViewFragment;
import com.ixrelin.retune.ui.fragments.ComposersViewFragment;
import com.ixrelin.retune.ui.fragments.GenresViewFragment;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.PlaylistsViewFragment;
import com.ixrelin.retune.ui.fragments.RadioGenresViewFragment;
import com.ixrelin.retune.ui.fragments.SongsViewFragment;
import com.ixrelin.retune.ui.fragments.grid.AlbumsViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.ArtistsViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.AudioBookAlbumsViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.CoursesViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.GeniusMixesViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.MoviesViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.PodcastSeriesViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.RentalsViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.SeriesViewWithGridFragment;
import com.ixrelin.retune.ui.fragments.grid.TunesRadioViewWithGridFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base class supplies the service field, the serviceBound/serviceUnbound hooks,
 * handleNetworkError and the drawer helpers used below.
 */
public class LibraryViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {
	
	private static final String TAG = LibraryViewActivity.class.getSimpleName();
	/**
	 * Notification types this activity registers for in onCreate and unregisters in onDestroy;
	 * handleNotification switches on them.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.THEME_UPDATED,
		NotificationType.DISCONNECT_FROM_LIBRARY,
		NotificationType.REBUILD_CONNECTION,
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.GET_ALL_ARTISTS_FAILED,
		NotificationType.GET_ALL_ALBUMS_FAILED,
		NotificationType.GET_RADIO_GENRES_FAILED,
		NotificationType.GET_ALL_MOVIES_FAILED,
		NotificationType.CUE_MOVIE_FAILED,
		NotificationType.GET_ALL_GENRES_FAILED,
		NotificationType.GET_ALL_COMPOSERS_FAILED,
		NotificationType.GET_ALL_SONGS_FAILED,
		NotificationType.GET_ALL_SERIES_FAILED,
		NotificationType.GET_ALL_PODCAST_SERIES_FAILED,
		NotificationType.GET_ALL_COURSES_FAILED,
		NotificationType.GET_ALL_RENTALS_FAILED,
		NotificationType.GET_ALL_AUDIOBOOK_ALBUMS_FAILED,
		NotificationType.CUE_MEDIA_FAILED,
		NotificationType.SWITCH_DATABASES
	};
	
	/**
	 * Tab listeners that serviceBound and serviceUnbound walk to hand each one the current
	 * communicator or null.
	 */
	private List<TabListener<? extends MediaViewFragment<?>>> mediaVews = new ArrayList<TabListener<? extends MediaViewFragment<?>>>();
	/**
	 * The fragment currently attached to library_view, or null before the first selection.
	 */
	private MediaViewFragment<?> currentView = null;
	/**
	 * List position now shown; -1 means nothing is shown yet, so the first selection never takes
	 * the early return in the navigation listener.
	 */
	private int currentViewedFragment = -1;
	/**
	 * Last index passed to selectView; onSaveInstanceState stores it so a recreated activity
	 * reopens the same section.
	 */
	private int currentViewIndex = 0;
	private NanoNowPlayingViewFragment nowPlaying = null;
	/**
	 * Intent extra key whose int value is a list position, not a defaultView preference value,
	 * because it goes to selectView without passing through indexToList.
	 */
	public static final String SELECT_TAB = "selectTab";
	private ActionBar.OnNavigationListener navigationListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libraryview);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("useTheme", "Light");
        // The stored preference is a section code from 0 to 14, parsed from a string; "0"
        // (Playlists) is used when it is unset.
        int defaultView = Integer.parseInt(prefs.getString("defaultView", "0"));
        
        nowPlaying = (NanoNowPlayingViewFragment) this.getFragmentManager().findFragmentById(R.id.miniNowPlaying);

        getActionBar();
        // Without a current database there is nothing to browse, so this activity finishes and
        // starts RetuneAndroidActivity; no sections, listener or dialogs are set up on this path.
        if (LibraryInformation.getInstance().getCurrentDatabase() == null) {
        	this.finish();
        	Intent intent = new Intent(this, RetuneAndroidActivity.class);
    		this.startActivity(intent);
        } else {
        	// index counts the sections added so far. indexToList maps a preference code to the
        	// list position of that section. itemNames and fragmentClasses grow in step, so one
        	// position picks both a title and a fragment class.
        	int index = 0;
        	Map<Integer, Integer> indexToList = new HashMap<Integer, Integer>();
        	final List<String> itemNames = new ArrayList<String>();
        	final List<Class<? extends MediaViewFragment<?>>> fragmentClasses = new ArrayList<Class<? extends MediaViewFragment<?>>>();
        	boolean isTablet = DisplayInformation.isTablet(this);
        	
        	// The first six sections are always present, so codes 0 to 5 map to positions 0 to 5.
        	itemNames.add(this.getString(R.string.playlists));
        	fragmentClasses.add(PlaylistsViewFragment.class);
        	indexToList.put(0, index++);
        	itemNames.add(this.getString(R.string.artists));
        	indexToList.put(1, index++);
        	// Phones get the grid variant of a fragment and tablets get the advanced variant; the
        	// same choice is repeated for TV shows, podcasts, iTunes U and audiobooks.
        	if (!isTablet) {
        		fragmentClasses.add(ArtistsViewWithGridFragment.class);	
        	} else {
        		fragmentClasses.add(AdvancedArtistsViewFragment.class);
        	}
        	itemNames.add(this.getString(R.string.albums));
        	indexToList.put(2, index++);
        	if (!isTablet) {
        		fragmentClasses.add(AlbumsViewWithGridFragment.class);
        	} else {
        		fragmentClasses.add(AdvancedAlbumsViewFragment.class);
        	}
        	itemNames.add(this.getString(R.string.songs));
        	indexToList.put(3, index++);
        	fragmentClasses.add(SongsViewFragment.class);
        	itemNames.add(this.getString(R.string.genres));
        	indexToList.put(4, index++);
        	fragmentClasses.add(GenresViewFragment.class);
        	itemNames.add(this.getString(R.string.composers));
        	indexToList.put(5, index++);
        	fragmentClasses.add(ComposersViewFragment.class);
        	
        	// Each optional section is appended only when its source exists. When it is missing
        	// and it is the preferred default, its code is mapped to 0 and the default falls back
        	// to Playlists. Example: no Genius Mixes but a radio database means radio takes
        	// position 6, so indexToList.get(7) returns 6.
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.GENIUS_MIXES) != null) {
        		itemNames.add(this.getString(R.string.genius_mixes));
        		indexToList.put(6, index++);
        		fragmentClasses.add(GeniusMixesViewWithGridFragment.class);
        	} else if (defaultView == 6){
        		indexToList.put(6, 0);
        		defaultView = 0;
        	}
        	if (LibraryInformation.getInstance().getRadioDatabase() != null) {
        		itemNames.add(this.getString(R.string.radio));
        		indexToList.put(7, index++);
        		fragmentClasses.add(RadioGenresViewFragment.class);
        	} else if (defaultView == 7) {
        		indexToList.put(7, 0);
        		defaultView = 0;
        	}
        	if (LibraryInformation.getInstance().getTunesRadioDatabase() != null) {
        		itemNames.add(this.getString(R.string.itunes_radio));
        		indexToList.put(8, index++);
        		fragmentClasses.add(TunesRadioViewWithGridFragment.class);
        	} else if (defaultView == 8) {
        		indexToList.put(8, 0);
        		defaultView = 0;
        	}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.MOVIES) != null) {
        		itemNames.add(this.getString(R.string.movies));
    			indexToList.put(9, index++);
    			fragmentClasses.add(MoviesViewWithGridFragment.class);
    		} else if (defaultView == 9) {
    			indexToList.put(9, 0);
    			defaultView = 0;
    		}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.RENTALS) != null) {
        		itemNames.add(this.getString(R.string.rentals));
    			indexToList.put(10, index++);
    			fragmentClasses.add(RentalsViewWithGridFragment.class);
    		} else if (defaultView == 10) {
    			indexToList.put(10, 0);
    			defaultView = 0;
    		}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.TV_SHOWS) != null) {
        		itemNames.add(this.getString(R.string.tv_shows));
                indexToList.put(11, index++);
                if (!isTablet) {
                	fragmentClasses.add(SeriesViewWithGridFragment.class);
                } else {
                	fragmentClasses.add(AdvancedSeriesViewFragment.class);
                }
    		} else if (defaultView == 11) {
    			defaultView = 0;
    			indexToList.put(11, 0);
    		}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.PODCASTS) != null) {
        		itemNames.add(this.getString(R.string.podcasts));
                indexToList.put(12, index++);
                if (!isTablet) {
                	fragmentClasses.add(PodcastSeriesViewWithGridFragment.class);
                } else {
                	fragmentClasses.add(AdvancedPodcastSeriesViewFragment.class);
                }
    		} else if (defaultView == 12){
    			indexToList.put(12, 0);
    			defaultView = 0;
    		}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.ITUNES_U) != null) {
        		itemNames.add(this.getString(R.string.itunes_u));
                indexToList.put(13, index++);
                if (!isTablet) {
                	fragmentClasses.add(CoursesViewWithGridFragment.class);
                } else {
                	fragmentClasses.add(AdvancedCoursesViewFragment.class);
                }
    		} else if (defaultView == 13) {
    			indexToList.put(13, 0);
    			defaultView = 0;
    		}
        	if (LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.BOOKS) != null) {
        		itemNames.add(this.getString(R.string.audiobooks));
                indexToList.put(14, index++);
                if (!isTablet) {
                	fragmentClasses.add(AudioBookAlbumsViewWithGridFragment.class);
                } else {
                	fragmentClasses.add(AdvancedAudioBooksAlbumViewFragment.class);
                }
    		} else if (defaultView == 14) {
    			indexToList.put(14, 0);
    			defaultView = 0;
    		}
        	// Codes above 14 name no section and also fall back to Playlists.
        	if (defaultView > 14) {
        		defaultView = 0;
        	}
        	// Per-position cache of fragment instances, held only by the navigation listener
        	// created below, so it lives as long as this activity instance.
        	final MediaViewFragment<?>[] currentFragments = new MediaViewFragment<?>[itemNames.size()];
        	new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,itemNames);
        	// Selecting a position detaches the current fragment, then attaches or creates the one
        	// for that position in a single transaction, and updates the title and the
        	// current-view fields.
        	navigationListener = new ActionBar.OnNavigationListener() {
        		@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					FragmentTransaction fragmentTransaction = LibraryViewActivity.this.getFragmentManager().beginTransaction();
					try {
						// Reselecting the visible position returns early; the transaction is never
						// committed, so nothing changes.
						if (currentView != null && currentViewedFragment == itemPosition) {
							return true;
						} else if (currentView != null) {
							fragmentTransaction.detach(currentView);
						}
						if (currentFragments[itemPosition] == null) {
							// After the activity is recreated the FragmentManager still holds
							// fragments under their title tags, so looking up by tag reuses them
							// instead of adding duplicates.
							currentFragments[itemPosition] = (MediaViewFragment<?>) LibraryViewActivity.this.getFragmentManager().findFragmentByTag(itemNames.get(itemPosition)); 
							if (currentFragments[itemPosition] == null) {
								// Fragment.instantiate builds the class by name. Adding it with
								// the section title as its tag is what lets the lookup above find
								// it later.
								currentFragments[itemPosition] = (MediaViewFragment<?>) Fragment.instantiate(LibraryViewActivity.this, fragmentClasses.get(itemPosition).getName());
								fragmentTransaction.add(R.id.library_view, currentFragments[itemPosition], itemNames.get(itemPosition));
							} else {
								fragmentTransaction.attach(currentFragments[itemPosition]);
							}
						} else {
							fragmentTransaction.attach(currentFragments[itemPosition]);
						}
						LibraryViewActivity.this.setTitle(itemNames.get(itemPosition));
						currentView = currentFragments[itemPosition];
						currentViewedFragment = itemPosition;
						// Before the service is bound, service is null and the fragment is left
						// without a communicator; serviceBound later hands it to currentView.
						if (service != null) {
							currentFragments[itemPosition].setLibraryServiceCommunicator(service);
						}
						fragmentTransaction.commit();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				}
			};
        	
        	int actionBarIndex = 0;
    		// Saved state wins over an intent's SELECT_TAB extra, which wins over the default
    		// preference. Only the preference value goes through indexToList, because the other
    		// two already hold list positions.
    		if (savedInstanceState != null) {
    			actionBarIndex = savedInstanceState.getInt("actionBarIndex");
    		} else if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().hasExtra(SELECT_TAB)) {
    			actionBarIndex = this.getIntent().getExtras().getInt(SELECT_TAB);
    		} else {
    			// Codes 0 to 14 always have a key here, because every optional branch either maps
    			// its code or leaves defaultView different from that code.
    			actionBarIndex = indexToList.get(defaultView);
    		}
    		
    		Log.e(TAG, "Using index of: " + actionBarIndex);
    		selectView(actionBarIndex);

	        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
	        // This activity handles much about displaying the dialogs
	    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	// The donate flag is cleared before the dialog is shown, so the dialog appears once
	    	// even if the user leaves without pressing OK.
	    	if (sharedPrefs.getBoolean("displayDonateDialog10", true)) {
	    		SharedPreferences.Editor prefEditor = sharedPrefs.edit();
	        	prefEditor.putBoolean("displayDonateDialog10", false);
	    		prefEditor.apply();
	    		
	    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				final View dialogContent = inflater.inflate(R.layout.license_dialog, null);
				
				WebView webView = (WebView) dialogContent.findViewById(R.id.webView);
				int textRes = R.string.consider_donating_text_dark;
				if (theme.equals("Light")) {
					textRes = R.string.consider_donating_text_light;
				}
				String donateString = this.getString(textRes);
				webView.loadData(donateString, "text/html; charset=UTF-8", "UTF-8");
				// A fully transparent background lets the dialog's own background show behind the
				// HTML text; the HTML string is chosen to match the Light or dark theme.
				webView.setBackgroundColor(0x00000000);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.consider_donating);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Pressing OK chains to the battery dialog, which in turn chains to the
						// side-bar dialog, so the one-time hints appear one after another.
						tryToDisplayBatteryDialog();
					}
					
				});
				builder.setView(dialogContent);
				builder.create().show();
	    	}
        }
    }
    
    /**
     * Records the position for saved state, then runs the navigation listener directly rather than
     * going through the action bar.
     */
    public void selectView(int index) {
    	currentViewIndex = index;
    	navigationListener.onNavigationItemSelected(index, 0);
    }
    
    public void tryToDisplayBatteryDialog() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// The flag is cleared whether or not it was already cleared, so the battery hint is shown
    	// at most once.
    	boolean showBattDialog = preferences.getBoolean("displayBatteryDialog", true);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("displayBatteryDialog", false);
    	editor.apply();
    	if (showBattDialog) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.battery_usage);
			builder.setMessage(R.string.inform_about_screen_off);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					tryToDisplaySideBarDialog();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
    	} else {
    		// When the battery hint has already been seen, the chain skips straight to the
    		// side-bar check so that hint can still appear.
    		tryToDisplaySideBarDialog();
    	}
    }
    
    /**
     * Same show-once pattern as the battery dialog, keyed on displaySideBarDialog2; it is the last
     * step of the chain.
     */
    public void tryToDisplaySideBarDialog() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean showSideBarDialog = preferences.getBoolean("displaySideBarDialog2", true);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("displaySideBarDialog2", false);
    	editor.apply();
    	if (showSideBarDialog) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.side_bar_title);
			builder.setMessage(R.string.side_bar_desc);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
    	} 
    }
    
    /**
     * Action-bar tab callback that owns one fragment, identified by the simple name of its class.
     * It attaches the fragment on select and detaches it on unselect.
     */
    public class TabListener<T extends MediaViewFragment<?>> implements ActionBar.TabListener {
        private MediaViewFragment<?> mFragment;
        private final Activity mActivity;
        private Class<T> cls;
        private LibraryCommunicatorService service;
        private String tag = "";

        /**
         * A fragment restored under this tag is detached at once, so it stays hidden until its tab
         * is selected.
         */
        public TabListener(Activity activity, Class cls) {
        	mActivity = activity;
        	this.cls = cls;
        	tag = cls.getSimpleName();
        	mFragment = (MediaViewFragment<?>) activity.getFragmentManager().findFragmentByTag(tag);
            if (mFragment != null && !mFragment.isDetached()) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.detach(mFragment);
                ft.commit();
            }
        }

        /**
         * The fragment is created lazily on first selection and given the communicator stored by
         * setLibraryServiceCommunicator, which may still be null.
         */
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	LibraryViewActivity.this.currentView = mFragment;
            if (mFragment == null) {
            	Log.e(TAG, "adding in: "+cls.getSimpleName());
                mFragment = (MediaViewFragment<?>) Fragment.instantiate(mActivity, cls.getName());
                mFragment.setLibraryServiceCommunicator(service);
                ft.add(R.id.library_view, mFragment, tag);
            } else {
            	Log.e(TAG, "attaching: "+mFragment.getClass().getSimpleName());
                ft.attach(mFragment);
            }
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
            	Log.e(TAG, "Removing: "+mFragment.getClass().getSimpleName());
                ft.detach(mFragment);
            }
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
        
        public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        	this.service = service;
        	if (mFragment != null) {
        		mFragment.setLibraryServiceCommunicator(service);
        	}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Saves the value that onCreate reads back as actionBarIndex when the activity is rebuilt.
        outBundle.putInt("actionBarIndex", currentViewIndex);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// A new intent with SELECT_TAB switches sections in place. On API 17 and above the drawer
    	// at the start edge is also closed.
    	if (intent != null && intent.getExtras() != null && intent.hasExtra(SELECT_TAB)) {
			int selectTab = intent.getExtras().getInt(SELECT_TAB);
			selectView(selectTab);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				drawerLayout.closeDrawer(Gravity.START);
			}
		}
    	// Any drawer still open after handling the intent is toggled shut.
    	if (isDrawerOpen()) {
    		this.toggleDrawer();
    	}
    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    }
    
    @Override
    public void onDestroy()   {
    	super.onDestroy();    	
        // Unregisters with the same array used in onCreate so the emitter stops delivering to a
        // destroyed activity.
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		}
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	protected void serviceBound() {
		super.serviceBound();
		// The newly bound service goes to every tab listener, the visible section and the mini
		// now-playing fragment. Cached sections not on screen get it when they are next selected.
		for (TabListener<? extends MediaViewFragment<?>> tabListener : mediaVews) {
			tabListener.setLibraryServiceCommunicator(service);
		}
		if (currentView != null) {
			currentView.setLibraryServiceCommunicator(service);
		}
		if (nowPlaying != null) {
			nowPlaying.setLibraryServiceCommunicator(service);
		}
		// The service is told to start watching for the app going to the background; the
		// DISCONNECT_IN_BACKGROUND notification is handled below by finishing.
		service.startWatchingForAppInBackground();
	}
	
	@Override
	protected void serviceUnbound() {
		super.serviceUnbound();
		// Only the tab listeners are given null here.
		for (TabListener<?> listener : mediaVews) {
			listener.setLibraryServiceCommunicator(null);
		}
	}
	
	private void handleCueMediaFailed(CueMediaNetworkErrorBody error) {
		LibraryObject object = error.getLibraryObject();
		// Error code 911 is treated as a rental that must be started first: the object is cast to
		// Rental, and the user can confirm to cue it with true as the second argument. Other codes
		// produce an error dialog only for movies and rentals; other objects are ignored.
		if (error.getErrorCode() == 911) {
			final Rental rental = (Rental)object;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getResources().getString(R.string.start_rental_title));
			builder.setMessage(this.getResources().getString(R.string.start_rental_desc, rental.getName()));
			builder.setNegativeButton(this.getResources().getString(R.string.cancel), null);
			builder.setPositiveButton(this.getResources().getString(R.string.play), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					service.cueRental(rental, true);
				}
			});
			builder.show();
		} else if (object instanceof Movie || object instanceof Rental) {
			this.handleNetworkError(R.string.communication_error, R.string.failed_to_cue_movie, error);
		}
	}

	@Override
	public void handleNotification(
			Notification<NotificationType> notification) {
		Log.e(TAG, "I saw this notification: "+notification.getType());
		// Load failures share the communication_error title and differ only in their message;
		// connection and database changes end this activity, some after starting another one.
		switch (notification.getType()) {
		case DISCONNECT_FROM_LIBRARY:
			// Leaving the library sends the user back to library selection before this activity
			// finishes.
			Intent selectLibraryIntent = new Intent(this, SelectLibraryViewActivity.class);
			startActivity(selectLibraryIntent);
			this.finish();
			break;
		case DISCONNECT_IN_BACKGROUND:
			this.finish();
			break;
		case GET_ALL_ARTISTS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_artists, notification.getBody());
			break;
		case GET_ALL_ALBUMS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_albums, notification.getBody());
			break;
		case GET_ALL_SONGS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_songs, notification.getBody());
			break;
		case GET_RADIO_GENRES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_radio_genres, notification.getBody());
			break;
		case GET_ALL_MOVIES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_movies, notification.getBody());
			break;
		case GET_ALL_SERIES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_tv_series, notification.getBody());
			break;
		case GET_ALL_PODCAST_SERIES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_podcast_series, notification.getBody());
			break;
		case GET_ALL_COURSES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_courses, notification.getBody());
			break;
		case GET_ALL_RENTALS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_rentals, notification.getBody());
			break;
		case GET_ALL_AUDIOBOOK_ALBUMS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_audio_book_series, notification.getBody());
			break;
		case GET_ALL_GENRES_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_genres, notification.getBody());
			break;
		case GET_ALL_COMPOSERS_FAILED:
			handleNetworkError(R.string.communication_error, R.string.failed_to_get_all_composers, notification.getBody());
			break;
		case CUE_MEDIA_FAILED:
			handleCueMediaFailed((CueMediaNetworkErrorBody)notification.getBody());
			break;
		case SWITCH_DATABASES:
			this.finish();
			break;
		case REBUILD_CONNECTION:
			// ConnectingActivity is started with listenForConnection set to true, and this
			// activity finishes.
			Intent connectIntent = new Intent(this, ConnectingActivity.class);
			connectIntent.putExtra("listenForConnection", true);
			startActivity(connectIntent);
			this.finish();
			break;
		case THEME_UPDATED:
			// recreate rebuilds the activity; the current section comes back through
			// onSaveInstanceState and the actionBarIndex read in onCreate.
			this.recreate();
			break;
		}
		
	}

}
