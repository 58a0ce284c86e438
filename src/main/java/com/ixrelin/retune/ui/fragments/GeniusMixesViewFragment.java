/*
 * Shows the playlists inside the library's genius-mixes special playlist and lets the user play or
 * open them. The list view is looked up by id in the fragment's layout and held in playlistsView,
 * which every fill and listener setup uses. updateListDisplay reads the special playlist from the
 * current database. A GET_PLAYLISTS_FINISHED notification simply calls it again, so the
 * notification body is never read. A tap either cues the playlist right away or opens its songs
 * screen, and the row drop-down cues it with a chosen up-next mode through handlePlayPlaylist.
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
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.PlaylistSongsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.GeniusMixesPlaylist;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class GeniusMixesViewFragment extends MediaViewFragment<Playlist> implements INotificationListener<NotificationType> {

    /* Constants */

    private static final String TAG = GeniusMixesViewFragment.class.getSimpleName();
    /**
     * Only playlist loading is subscribed; player status changes do not refresh this list.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_PLAYLISTS_FINISHED
    };

    /* MEMBERS */

    private ItemsDisplayer playlistsView = null;

    /* LIFECYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Must run before setUpPlaylistListeners, which attaches listeners to this field; in the
        // reverse order the field would still be null.
        this.playlistsView = (ItemsDisplayer)rootView.findViewById(R.id.media_displayer);

        // Set up views
        this.setUpPlaylistListeners();

        // Subscribe to events
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribe from events
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    /* METHODS */

    @Override
    public void updateListDisplay() {
        // 15 is the special playlist id of the genius mixes
        GeniusMixesPlaylist geniusMixesPlaylist = (GeniusMixesPlaylist)LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.GENIUS_MIXES);
        // When the database has no genius-mixes playlist, null is passed on to setItems instead of
        // a list.
        if (geniusMixesPlaylist != null) {
            this.setUpWithPlaylists(geniusMixesPlaylist.getPlaylists());
        } else {
            this.setUpWithPlaylists(null);
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Playlist playlist) {
        // With an up-next queue present, a tap plays the playlist now and no screen opens;
        // otherwise the songs screen opens.
        if (LibraryInformation.getInstance().hasUpNext()) {
            this.service.cueMusic(new CueMusicOptions(playlist, UpNextMode.PLAY_NOW));
        } else {
            // Launch PlaylistSongs Activity
            Intent launchIntent = new Intent(this.getActivity(), PlaylistSongsViewActivity.class);
            launchIntent.putExtra("selectedPlaylist", playlist.getId());
            this.startActivity(launchIntent);
            // Here the activity is started first, and the songs are requested afterwards, only
            // when they were never fetched (null).
            if (playlist.getSongs() == null) {
                this.service.getSongsForPlaylist(playlist);
            }
        }
    }

    private void setUpWithPlaylists(List<Playlist> playlists) {
        this.playlistsView.setItems(playlists, true);
    }

    private void setUpPlaylistListeners() {
        // click item
        this.playlistsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast to Playlist; the list holds the entries returned by
                // getPlaylists.
                Playlist playlist = (Playlist)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(playlist);
            }
        });

        // drop downs
        this.playlistsView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object item, int action) {
                Log.d(TAG, "drop down tapped!");
                Playlist playlist = (Playlist)item;
                // Four actions are mapped. Any other action, including ADD_TO_PLAY_QUEUE, which
                // the composers list handles, falls to default and cues nothing.
                switch(action) {
                    case ItemDropDownAction.PLAY_ALL: // play now
                        handlePlayPlaylist(playlist, UpNextMode.PLAY_NOW, false);
                        break;
                    case ItemDropDownAction.SHUFFLE: // shuffle
                        handlePlayPlaylist(playlist, UpNextMode.SHUFFLE, true);
                        break;
                    case ItemDropDownAction.PLAY_NEXT: // play next
                        handlePlayPlaylist(playlist, UpNextMode.PLAY_NEXT, false);
                        break;
                    case ItemDropDownAction.ADD_TO_UP_NEXT: // add to up next
                        handlePlayPlaylist(playlist, UpNextMode.ADD_TO_UP_NEXT, false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /* HELPERS */

    public void handlePlayPlaylist(Playlist playlist, int upNextMode, boolean shuffleOn) {
        // Wraps the three values into CueMusicOptions and hands them to the service, which must be
        // set before any drop-down tap.
        CueMusicOptions cueMusicOptions = new CueMusicOptions(playlist, upNextMode, shuffleOn);
        this.service.cueMusic(cueMusicOptions);
    }

    /* ABSTRACT IMPLEMENTATIONS */

    @Override
    public int getLayoutResId() {
        return R.layout.genius_mixes_view_fragment;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_PLAYLISTS_FINISHED:
                // Any playlists-finished event triggers a full re-read from the database, whatever
                // playlist the body refers to.
                this.updateListDisplay();
                break;
        }
    }

}
