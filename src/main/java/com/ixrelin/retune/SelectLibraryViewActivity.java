/*
 * Lists the paired libraries read from PairedLibraryDataSource, plus a trailing "add library" row,
 * and routes taps on them. A paired library opens ConnectingActivity with its name, and the last
 * row opens PairLibraryActivity. A drop-down REMOVE action deletes a library from the list and the
 * database, and if needed updates the stored default library preference. Notifications from
 * NotificationEmitter close this screen or hand off to ConnectingActivity; the listener is added
 * in onCreate and removed in onDestroy.
 */
package com.ixrelin.retune;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ListViewWithItemDropDowns;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.SelectLibraryAdapter;
import com.ixrelin.retune.ui.adapters.SelectLibraryRowAction;

import java.util.List;

public class SelectLibraryViewActivity extends Activity implements
        INotificationListener<NotificationType> {

    private static final String LOG_TAG = PairLibraryActivity.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.TRY_TO_CONNECT_TO_LIBRARY,
            NotificationType.REBUILD_CONNECTION,
            NotificationType.DISCONNECT_IN_BACKGROUND,
            NotificationType.PAIR_COMPLETE,
            NotificationType.FINISH_NOT_CONNECTED_ACTIVITIES
    };

    /**
     * Paired libraries followed by one placeholder Library used as the add row; onItemClick treats
     * index size()-1 as that placeholder.
     */
    private List<Library> libraries;
    private ListViewWithItemDropDowns libraryView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it;
        // "Light" is the fallback when no useTheme preference is stored.
        int theme = RetuneApplication.getThemeResource(PreferenceManager.getDefaultSharedPreferences(this).getString("useTheme", "Light"));
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_library);
        setTitle(R.string.select_library);

        // The data source is opened just for this read and closed right after.
        PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
        dataSource.open();
        libraries = dataSource.getAllLibraries();
        dataSource.close();

        // Last entry opens the pairing screen
        Library addLib = new Library();
        addLib.setLibraryName(getString(R.string.add_library));
        libraries.add(addLib);

        libraryView = (ListViewWithItemDropDowns)findViewById(R.id.library_view);

        final SelectLibraryAdapter libraryAdapter = new SelectLibraryAdapter(this, libraryView, libraries);
        libraryView.setAdapter(libraryAdapter);
        libraryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // With two paired libraries the list holds three rows: positions 0 and 1 connect,
                // and position 2 opens pairing. Connecting finishes this screen, while pairing
                // leaves it on the back stack.
                if (position != libraries.size()-1)
                {
                    Library library = libraries.get(position);
                    Intent intent = new Intent(SelectLibraryViewActivity.this, ConnectingActivity.class);
                    // Only the library name is passed to ConnectingActivity.
                    intent.putExtra("name", library.getName());
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(SelectLibraryViewActivity.this, PairLibraryActivity.class);
                    startActivity(intent);
                }
            }
        });

        libraryView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object object, int action) {
                switch (action) {
                    case SelectLibraryRowAction.REMOVE:
                        Library library = (Library)object;
                        removeLibrary(library);
                        // The adapter is refreshed after removeLibrary has changed the libraries
                        // list.
                        libraryAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "Destroying choose library");
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    //////////////////////////////////////////////

    private void removeLibrary(Library library) {
        // The library is removed from the list first, so the default-library fallback below picks
        // from the remaining entries.
        libraries.remove(library);
        PairedLibraryDataSource dataSource = new PairedLibraryDataSource(this);
        dataSource.open();
        dataSource.removePairedLibrary(library);
        dataSource.close();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultLibrary = sharedPrefs.getString("defaultLibrary", null);

        if (defaultLibrary != null && defaultLibrary.equals(library.getName())) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The placeholder row counts toward size, so size > 1 means at least one paired
            // library remains. Removing the default "A" from [A, B, add] leaves [B, add], and B
            // becomes the default. Removing the only library leaves [add], and the key is deleted.
            if (libraries.size() > 1)
                editor.putString("defaultLibrary", libraries.get(0).getName());
            else
                editor.remove("defaultLibrary");

            // commit writes the preference change synchronously.
            editor.commit();
        }
    }

    //////////////////////////////////////////////

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        // TRY_TO_CONNECT_TO_LIBRARY takes the library name from the notification body's toString
        // and asks ConnectingActivity to listen for a connection. REBUILD_CONNECTION does the same
        // without a name. Both finish this screen after starting the new one, as do pairing
        // completion, background disconnects and FINISH_NOT_CONNECTED_ACTIVITIES.
        switch (notification.getType()) {
            case FINISH_NOT_CONNECTED_ACTIVITIES:
                finish();
                break;

            case TRY_TO_CONNECT_TO_LIBRARY:
                Intent intent = new Intent(this, ConnectingActivity.class);
                intent.putExtra("name", notification.getBody().toString());
                intent.putExtra("listenForConnection", true);
                startActivity(intent);
                finish();
                break;

            case PAIR_COMPLETE:
                finish();
                break;

            case REBUILD_CONNECTION:
                Intent connectIntent = new Intent(this, ConnectingActivity.class);
                connectIntent.putExtra("listenForConnection", true);
                startActivity(connectIntent);
                finish();
                break;

            case DISCONNECT_IN_BACKGROUND:
                finish();
                break;
        }
    }
}
