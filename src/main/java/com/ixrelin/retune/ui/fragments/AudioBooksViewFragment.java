/*
 * Lists the audiobooks of one album and cues a tapped audiobook for playback through the library
 * service. The album must be supplied with setSelectedAudioBookAlbum. updateListDisplay and the
 * GET_AUDIOBOOKS_FOR_ALUBM_FINISHED handler both read that album's audiobook list. Notifications
 * are subscribed when the view is created and dropped when it is destroyed. On
 * UPDATE_PLAYER_STATUS the items stay the same and only the adapter is told to redraw.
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
import com.ixrelin.retune.data.AudioBook;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class AudioBooksViewFragment extends MediaViewFragment<AudioBook> implements INotificationListener<NotificationType> {

    private static final String TAG = AudioBooksViewFragment.class.getSimpleName();
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_AUDIOBOOKS_FOR_ALUBM_FINISHED,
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
        this.setUpAudioBooksListeners();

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
        // Reads the selected album's current audiobook list, so setSelectedAudioBookAlbum must
        // have been called before this runs.
        this.setUpWithAudioBooks(this.selectedAudioBookAlbum.getAudioBooks());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(AudioBook audioBook) {
        // A plain tap cues this single audiobook; no activity is started here.
        this.service.cueAudioBook(audioBook);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        // Only forwards to the base class; unlike the composers screen, nothing is fetched when
        // the service arrives.
        super.setLibraryServiceCommunicator(service);
    }

    private void setUpWithAudioBooks(List<AudioBook> audioBooks) {
        this.mediaList.setItems(audioBooks, true);
    }

    private void setUpAudioBooksListeners() {
        // click item
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's item, which is cast back to AudioBook,
                // so the list must hold only AudioBook items.
                AudioBook audioBook = (AudioBook)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(audioBook);
            }
        });
    }

    /* ABSTRACT IMPLEMENTATIONS */

    @Override
    public int getLayoutResId() {
        return R.layout.audio_books_fragment;
    }

    /* PROPERTY ACCESSORS */

    public AudioBookAlbum getSelectedAudioBookAlbum() {
        return selectedAudioBookAlbum;
    }

    public void setSelectedAudioBookAlbum(AudioBookAlbum selectedAudioBookAlbum) {
        this.selectedAudioBookAlbum = selectedAudioBookAlbum;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_AUDIOBOOKS_FOR_ALUBM_FINISHED:
                // Reference comparison: the body must be the very album object this fragment
                // holds. Results for any other album, or for an equal copy of this one, are
                // ignored and the list is not touched.
                if (notification.getBody() == this.selectedAudioBookAlbum) {
                    // The list is read from the selected album; the notification body only
                    // identifies which album finished.
                    this.setUpWithAudioBooks(this.selectedAudioBookAlbum.getAudioBooks());
                }
                break;
            case UPDATE_PLAYER_STATUS:
                // Notify that the dataSet has changed so that the view can show/hide the equalizer as necessary
                this.mediaList.getAdapter().notifyDataSetChanged();
                break;
        }
    }
}
