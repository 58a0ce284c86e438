/*
 * Hosts a library search screen. A SearchView placed in the action bar turns typed text into
 * either a search request on the bound service or a cancel, after a 750 ms pause in typing. A
 * SearchViewFragment shows the query and results, and a small now-playing fragment sits beside it.
 * Both fragments get the service communicator once serviceBound runs. Listeners registered with
 * NotificationEmitter in onCreate close or recreate the screen on theme changes and library
 * disconnects, and onDestroy removes them.
 */
package com.ixrelin.retune;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;
import com.ixrelin.retune.ui.fragments.SearchViewFragment;

public class SearchViewActivity extends LibraryCommServiceCommunicatorActivity implements
        INotificationListener<NotificationType> {

    private static final String TAG = SearchViewActivity.class.getSimpleName();

    /**
     * Notification types this activity registers for in onCreate; the same array is passed to
     * removeListener in onDestroy so the subscription is undone.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.THEME_UPDATED,
            NotificationType.SEARCH_UPDATED,
            NotificationType.SEARCH_FAILED,
            NotificationType.DISCONNECT_FROM_LIBRARY,
            NotificationType.REBUILD_CONNECTION,
            NotificationType.DISCONNECT_IN_BACKGROUND,
            NotificationType.SWITCH_DATABASES
    };

    private SearchView searchView = null;
    private Handler searchHandler = new Handler();
    private Runnable searchCallback;

    private SearchViewFragment searchItems = null;
    private NanoNowPlayingViewFragment miniNowPlaying = null;

    private CharSequence currentSearchText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_view);

        // When the service is not running, only handleWhenServiceIsNotOn runs; the search view,
        // fragments, callback and notification listener are left unset.
        if (!checkIfServiceIsRunning())
            handleWhenServiceIsNotOn();
        else {
            // Init Search View
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            searchView = new SearchView(this);
            searchView.setQueryHint(getResources().getText(R.string.search));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            searchView.setLayoutParams(params);
            actionBar.setCustomView(searchView);
            // DISPLAY_SHOW_CUSTOM is what makes the custom SearchView appear; the up arrow and
            // home icon are kept alongside it.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            // Expanding the view, focusing it and forcing the soft keyboard visible lets the user
            // type straight away.
            searchView.setIconified(false);
            searchView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            miniNowPlaying = (NanoNowPlayingViewFragment)getFragmentManager().findFragmentById(R.id.miniNowPlaying);

            searchItems = (SearchViewFragment)getFragmentManager().findFragmentById(R.id.searchItems);
            // Starts the results fragment empty, with no query text and a null item list.
            searchItems.setCurrentSearchText("");
            searchItems.setUpWithItems(null);


            // Runs on the main thread through searchHandler. Whitespace-only text counts as empty,
            // so a query of "  " cancels the current search instead of starting one.
            searchCallback = new Runnable() {
                @Override
                public void run() {
                    CharSequence searchText = searchView.getQuery();

                    Log.i(TAG, "Search for: " + searchText);

                    if (searchText.toString().trim().equals(""))
                        cancelSearch();
                    else
                        performSearch(searchText);
                }
            };

            // Setup search text change listener; searches are delayed until typing pauses
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView default; searches
                    // start only from the delayed text-change path.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Debounce: each keystroke drops the pending callback and reposts it. Typing
                    // "a", "ab", "abc" less than 750 ms apart yields one search for "abc", 750 ms
                    // after the last key.
                    searchHandler.removeCallbacks(searchCallback);
                    searchHandler.postDelayed(searchCallback, 750);

                    return true;
                }
            });

            NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending delayed search so it cannot run after the activity is destroyed.
        searchHandler.removeCallbacks(searchCallback);
        super.onDestroy();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_view_menu, menu);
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

        searchItems.setLibraryServiceCommunicator(service);
        // The mini player is null-checked because findFragmentById may not find it in this layout.
        if (miniNowPlaying != null)
            miniNowPlaying.setLibraryServiceCommunicator(service);
    }

    /////////////////////////////////////////////////////////////////////////////

    private void cancelSearch() {
        // Clears the shown query and asks the service to stop the running search; the fragment's
        // existing items are not cleared here.
        searchItems.setCurrentSearchText("");
        service.cancelCurrentSearch();
    }

    private void performSearch(CharSequence searchText) {
        currentSearchText = searchText;
        searchItems.setCurrentSearchText(currentSearchText);
        // Clears previous results before the new search starts so stale items are not shown while
        // it runs.
        searchItems.setUpWithItems(null);
        service.startSearch(searchText);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Handle communication

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        // A theme change recreates the activity to rebuild its views. Database switches,
        // background disconnects, connection rebuilds and library disconnects all close the
        // screen; SWITCH_DATABASES falls through to the shared finish.
        switch (notification.getType()) {
            case THEME_UPDATED:
                recreate();
                break;

            case SEARCH_FAILED:
                Log.e(TAG, "Search failed!");
                break;

            case DISCONNECT_FROM_LIBRARY:
                finish();
                break;

            case SWITCH_DATABASES:

            case DISCONNECT_IN_BACKGROUND:
            case REBUILD_CONNECTION:
                finish();
                break;
        }
    }
}
