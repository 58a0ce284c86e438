/*
 * Shows the library's audiobook albums in a list and opens the audiobooks screen for a tapped
 * album. The list is filled in one of two ways: from the current database when its albums are
 * already loaded, or from the album list carried by a GET_ALL_AUDIOBOOK_ALBUMS_FINISHED
 * notification. The fragment subscribes to its notification types when its view is created and
 * unsubscribes when the view is destroyed, so notifications reach it only while a view exists. Row
 * taps go through dispatchLibraryObjectClicked. handleUnhandledLibraryObjectClicked starts loading
 * the album's audiobooks when needed and launches the activity.
 */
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
import com.ixrelin.retune.AudioBooksViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;

import java.util.List;

public class AudioBookAlbumsViewFragment extends MediaViewFragment<AudioBookAlbum> implements INotificationListener<NotificationType> {

    private static final String TAG = AudioBookAlbumsViewFragment.class.getSimpleName();
    /**
     * The same array is given to addListener and removeListener, so the unsubscribe removes
     * exactly what the subscribe added.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_ALL_AUDIOBOOK_ALBUMS_FINISHED,
            NotificationType.UPDATE_PLAYER_STATUS
    };

    /* MEMBERS */

    private AudioBookAlbum selectedAudioBookAlbum = null;

    /* LIFECYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.setUpAudioBookAlbumsListeners();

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
        // The list is refilled only when no album is selected and the database reports its albums
        // as loaded. Otherwise nothing changes, which is also what an UPDATE_PLAYER_STATUS
        // notification does before loading has finished.
        if (this.selectedAudioBookAlbum == null && LibraryInformation.getInstance().getCurrentDatabase().isAudioBookAlbumsLoaded()) {
            this.setUpWithAudioBookAlbums(LibraryInformation.getInstance().getCurrentDatabase().getAudioBookAlbums());
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(AudioBookAlbum audioBookAlbum) {
        // A null audiobook list means the album's contents were never fetched, so a fetch is
        // requested before the activity starts. A non-null list, even an empty one, is reused.
        if (audioBookAlbum.getAudioBooks() == null) {
            this.service.getAudioBooksForAlbum(audioBookAlbum);
        }

        // Launch AudioBooks Activity
        Intent launchIntent = new Intent(this.getActivity(), AudioBooksViewActivity.class);
        // The album is passed by id under this key, so the receiving activity must read the same
        // key.
        launchIntent.putExtra("selectedAudioBookAlbums", audioBookAlbum.getId());
        this.startActivity(launchIntent);
    }

    private void setUpWithAudioBookAlbums(List<AudioBookAlbum> audioBookAlbums) {
        this.mediaList.setItems(audioBookAlbums, true);
    }

    private void setUpAudioBookAlbumsListeners() {
        // click item
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioBookAlbum audioBookAlbum = (AudioBookAlbum)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(audioBookAlbum);
            }
        });
    }

    /* ABSTRACT IMPLEMENTATIONS */

    @Override
    public int getLayoutResId() {
        return R.layout.audiobook_albums_fragment;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_ALL_AUDIOBOOK_ALBUMS_FINISHED:
                // Unchecked cast: at runtime only the List itself is checked, so a body holding
                // other element types fails later, when the items are read.
                List<AudioBookAlbum> audioBookAlbums = (List<AudioBookAlbum>)notification.getBody();
                this.setUpWithAudioBookAlbums(audioBookAlbums);
                break;
            case UPDATE_PLAYER_STATUS:
                updateListDisplay();
                break;
        }
    }

}
