/*
 * Lists playlists, either the current database's top level or the children of one folder playlist,
 * and acts on them. A click on a folder opens another PlaylistsViewActivity for that folder. A
 * click on a plain playlist opens PlaylistSongsViewActivity and asks the service for its songs if
 * none are loaded. Drop-down actions become CueMusicOptions handed to the service, with a mode
 * from UpNextMode. The list is refreshed from LibraryInformation through updateListDisplay or by a
 * GET_PLAYLISTS_FINISHED notification, a subscription that lasts from onCreateView to
 * onDestroyView.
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
import com.ixrelin.retune.PlaylistsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class PlaylistsViewFragment extends MediaViewFragment<Playlist> implements INotificationListener<NotificationType> {

    private static final String TAG = PlaylistsViewFragment.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_PLAYLISTS_FINISHED,
    };

    /**
     * The media_displayer view from the inflated layout, set in onCreateView; every list update
     * and listener setup below goes through it.
     */
    private ItemsDisplayer playlistsView = null;

    /**
     * Null means the top level of the current database; otherwise it is the folder whose child
     * playlists are shown. Both getter/setter pairs in this class read and write this one field.
     */
    private Playlist selectedPlaylist = null;

    public PlaylistsViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up before setUpPlaylistListeners runs, because that method attaches its handlers
        // to this view.
        playlistsView = (ItemsDisplayer)result.findViewById(R.id.media_displayer);
        setUpPlaylistListeners();

        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    public void updateListDisplay() {
        // With no folder chosen, the database's playlists fill the list; with a folder set, only
        // that folder's getPlaylists() children are shown.
        if (selectedPlaylist == null) {
            setUpWithPlaylists(LibraryInformation.getInstance().getCurrentDatabase().getPlaylists());
        } else {
            setUpWithPlaylists(selectedPlaylist.getPlaylists());
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Playlist playlist) {
        if (playlist.isFolder()) {
            Intent intent = new Intent(getActivity(), PlaylistsViewActivity.class);
            // Only the playlist id is passed, under the key "selectedPlaylist", for both folders
            // and plain playlists.
            intent.putExtra("selectedPlaylist", playlist.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), PlaylistSongsViewActivity.class);
            intent.putExtra("selectedPlaylist", playlist.getId());
            startActivity(intent);

            // Songs are requested only when none are loaded yet; the songs activity is started
            // first in either case.
            if (playlist.getSongs() == null) {
                service.getSongsForPlaylist(playlist);
            }
        }
    }

    public Playlist getSelectedPlaylist() {
        return selectedPlaylist;
    }

    public void setSelectedPlaylist(Playlist selectedPlaylist) {
        this.selectedPlaylist = selectedPlaylist;
    }

    private void setUpWithPlaylists(List<Playlist> items) {
        playlistsView.setItems(items, true);
    }

    private void setUpPlaylistListeners() {

        playlistsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Playlist clickedPlaylist = (Playlist)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(clickedPlaylist);
            }
        });

        playlistsView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object clickedItem, int action) {
                Log.d(TAG, "drop down tapped!");

                Playlist clickedPlaylist = (Playlist)clickedItem;

                // SHUFFLE is the only action that sets the shuffle flag; any action not listed
                // here does nothing.
                switch (action) {
                    case ItemDropDownAction.PLAY_ALL:
                        handlePlayPlaylist(clickedPlaylist, UpNextMode.PLAY_NOW, false);
                        break;
                    case ItemDropDownAction.SHUFFLE:
                        handlePlayPlaylist(clickedPlaylist, UpNextMode.SHUFFLE, true);
                        break;
                    case ItemDropDownAction.PLAY_NEXT:
                        handlePlayPlaylist(clickedPlaylist, UpNextMode.PLAY_NEXT, false);
                        break;
                    case ItemDropDownAction.ADD_TO_UP_NEXT:
                        handlePlayPlaylist(clickedPlaylist, UpNextMode.ADD_TO_UP_NEXT, false);
                        break;
                }
            }
        });
    }

    /**
     * Bundles playlist, mode and flag into one CueMusicOptions and passes it to the service; for
     * example PLAY_NEXT gives mode UpNextMode.PLAY_NEXT with shuffle false.
     */
    public void handlePlayPlaylist(Playlist item, int mode, boolean shuffle) {
        CueMusicOptions options = new CueMusicOptions(item, mode, shuffle);
        service.cueMusic(options);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.playlist_view_fragment;
    }

    /**
     * Writes the same field as setSelectedPlaylist.
     */
    public void setSelectPlaylist(Playlist selectedPlaylist) {
        this.selectedPlaylist = selectedPlaylist;
    }

    public Playlist getSelectPlaylist() {
        return selectedPlaylist;
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_PLAYLISTS_FINISHED:
                // The body is cast unchecked to a playlist list and replaces what is shown,
                // whether or not a folder is selected.
                setUpWithPlaylists((List<Playlist>)notification.getBody());
                break;
            default:
        }
    }
}
