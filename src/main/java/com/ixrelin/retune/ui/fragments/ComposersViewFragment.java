/*
 * Shows all composers, opens a per-composer screen on tap, and cues a composer's music from each
 * row's drop-down. When the library service is handed in, it asks for all composers unless the
 * database already has them. The result arrives as a GET_ALL_COMPOSERS_FINISHED notification,
 * whose list fills the view. updateListDisplay fills the view straight from the database once
 * composers are loaded. On tablets a tap opens a songs screen and on other devices an albums
 * screen, first requesting the needed data when it is missing. Notifications are received only
 * between view creation and view destruction.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.retune.AlbumsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.SongsViewActivity;
import com.ixrelin.retune.data.Composer;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

public class ComposersViewFragment extends MediaViewFragment<Composer> implements INotificationListener<NotificationType> {

    private static final String TAG = ComposersViewFragment.class.getSimpleName();
    /**
     * Only the composers-loaded notification is handled; without UPDATE_PLAYER_STATUS, this list
     * is not refreshed on player changes.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_ALL_COMPOSERS_FINISHED
    };

    /* MEMBERS */

    /**
     * The composer that has been selected to view details for.
     */
    private Composer selectedComposer = null;

    /* LIFECYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set up views
        this.setUpComposerListeners();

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
        // The list is filled from the database only when no composer is selected and composers are
        // loaded. Otherwise it is left alone until the notification arrives.
        if (this.selectedComposer == null && LibraryInformation.getInstance().getCurrentDatabase().isComposersLoaded()) {
            this.setUpWithComposers(LibraryInformation.getInstance().getCurrentDatabase().getComposers());
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Composer composer) {
        Intent launchIntent;
        // The device type picks the next screen: tablets go straight to songs, other devices to
        // albums.
        if (DisplayInformation.isTablet(this.getActivity())) {
            // On a tablet, the composer's songs decide whether to fetch. When they are null, the
            // service's getAlbumsForComposer is called with true as its second argument.
            if (composer.getSongs() == null) {
                this.service.getAlbumsForComposer(composer, true);
            }

            // Launch Songs Activity
            launchIntent = new Intent(this.getActivity(), SongsViewActivity.class);
            // Composers are passed by name rather than by id, under the key selectedComposer in
            // both branches.
            launchIntent.putExtra("selectedComposer", composer.getName());
        } else {
            if (composer.getAlbums() == null) {
                this.service.getAlbumsForComposer(composer);
            }

            // Launch Albums Activity
            launchIntent = new Intent(this.getActivity(), AlbumsViewActivity.class);
            launchIntent.putExtra("selectedComposer", composer.getName());
        }
        // The fetch above is only requested before launching; the activity starts whether or not
        // the data has arrived.
        this.startActivity(launchIntent);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        super.setLibraryServiceCommunicator(service);

        // Asking only when composers are not loaded avoids a repeat request each time a service is
        // set. When they are loaded, updateListDisplay can fill the list from the database.
        if (!LibraryInformation.getInstance().getCurrentDatabase().isComposersLoaded()) {
            service.getAllComposers();
        }
    }

    private void setUpWithComposers(List<Composer> composers) {
        this.mediaList.setItems(composers, true);
    }

    /**
     * Row taps go through dispatchLibraryObjectClicked. The drop-down listener instead cues music
     * directly through the service, without opening any screen.
     */
    private void setUpComposerListeners() {
        // click item
        this.mediaList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Composer composer = (Composer)parent.getItemAtPosition(position);
                        dispatchLibraryObjectClicked(composer);
                }
        });

        // drop downs
        this.mediaList.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object item, int action) {
                Log.d(TAG, "drop down tapped!");
                Composer composer = (Composer)item;
                CueMusicOptions cueMusicOptions = null;
                // Each drop-down action maps to one UpNextMode; only SHUFFLE also passes true as a
                // third constructor argument.
                switch(action) {
                    case ItemDropDownAction.PLAY_ALL: // play now
                        cueMusicOptions = new CueMusicOptions(composer, UpNextMode.PLAY_NOW);
                        break;
                    case ItemDropDownAction.SHUFFLE: // shuffle
                        cueMusicOptions = new CueMusicOptions(composer, UpNextMode.SHUFFLE, true);
                        break;
                    case ItemDropDownAction.PLAY_NEXT: // play next
                        cueMusicOptions = new CueMusicOptions(composer, UpNextMode.PLAY_NEXT);
                        break;
                    case ItemDropDownAction.ADD_TO_UP_NEXT: // add to up next
                        cueMusicOptions = new CueMusicOptions(composer, UpNextMode.ADD_TO_UP_NEXT);
                        break;
                    case ItemDropDownAction.ADD_TO_PLAY_QUEUE: // add to play queue
                        cueMusicOptions = new CueMusicOptions(composer, UpNextMode.ADD_TO_PLAY_QUEUE);
                        break;
                    default:
                        break;
                }
                service.cueMusic(cueMusicOptions);
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.composers_fragment;
    }

    /* PROPERTY ACCESSORS */

    private void setSelectComposer(Composer composer) {
        this.selectedComposer = composer;
    }

    private Composer getSelectComposer() {
        return this.selectedComposer;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_ALL_COMPOSERS_FINISHED:
                // Unchecked cast: the body must be a List of Composer, but at runtime only the
                // List type itself is checked.
                List<Composer> composers = (List<Composer>)notification.getBody();
                this.setUpWithComposers(composers);
                break;
        }
    }
}
