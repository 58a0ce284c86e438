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
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.AlbumsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.SongsViewActivity;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;

import java.util.List;

/**
 * Artist list fragment. It either lists all artists or those in a selected genre, and opens albums
 * or songs for the tapped artist.
 */
public class ArtistsViewFragment extends MediaViewFragment<Artist> implements INotificationListener<NotificationType>
{
    //region Class member variables
    private static final String TAG = ArtistsViewFragment.class.getSimpleName();

    /**
     * Registered in onCreateView and removed in onDestroyView with this same array.
     */
    private static final NotificationType[] s_interestedTypes = new NotificationType[]
    {
        NotificationType.GET_ALL_ARTISTS_FAILED,
        NotificationType.GET_ALL_ARTISTS_FINISHED,
        NotificationType.GET_ARTISTS_FOR_GENRE_FINISHED,
    };

    // Layout widgets
    private ItemsDisplayer artistsView = null;

    // Currently selected items
    private Artist selectedArtist  = null;
    /**
     * When non-null, this decides which artist list is shown, which navigation runs and which cue
     * options are built.
     */
    private Genre  selectedGenre   = null;
    //endregion

    //region Core Fragment Functions
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * super inflates the layout first, so findViewById can work. Listeners are set before
     * registering for notifications, so an early result finds artistsView ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Now get the remainder of the views to work with...
        artistsView = (ItemsDisplayer)view.findViewById(R.id.media_displayer);

        // Setup listeners
        setUpArtistListeners();

        // Register as a listener for interested notifications
        NotificationEmitter.getInstance().addListener(s_interestedTypes,this);

        return view;
    }

    /**
     * Unregister so no notification updates views that no longer exist.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // remove notifications
        NotificationEmitter.getInstance().removeListener(s_interestedTypes,this);
    }
    //endregion

    //region Helper Functions
    @Override
    public void updateListDisplay()
    {
        // Display the artists according to the currently selected genre (if any)
        if(this.selectedGenre == null)
        {
            // Display the artists if they are loaded
            if(LibraryInformation.getInstance().getCurrentDatabase().isArtistsLoaded())
                setUpWithArtists(LibraryInformation.getInstance().getCurrentDatabase().getArtists());
        }
        else if(this.selectedGenre != null) // Just update with the artists in the genre object
            setUpWithArtists(selectedGenre.getArtists());
    }

    /**
     * Chooses the fetch and the next screen from the genre, the device type and the artist's album
     * count.
     */
    @Override
    protected void handleUnhandledLibraryObjectClicked(Artist artist)
    {
        // Determine which activity to continue with based on whether this is a tablet or not
        Class<?> classToOpen = AlbumsViewActivity.class;
        // Tablets open SongsViewActivity for both paths that would use classToOpen, so the fetch
        // below requests songs for them.
        boolean tablet = DisplayInformation.isTablet(this.getActivity());
        if(tablet)
            classToOpen = SongsViewActivity.class;

        // With a genre selected, open the artist's albums within that genre
        if(this.selectedGenre != null)
        {
            // make sure the albums have been retrieved
            // note: If we are "tablet" mode and songs haven't been retrieved then get those albums
            //       instead so we can display them on the tablet
            if(tablet && artist.getSongs() == null)
                service.getAlbumsByArtistForGenre(this.selectedGenre, artist, true);
            else if(artist.getAlbums() == null)
                service.getAlbumsByArtistForGenre(this.selectedGenre, artist);

            // Start album activity
            Intent intent = new Intent(this.getActivity(), classToOpen);
            // With a genre, the next screen is the same whatever the album count. The genre is
            // passed by name and the artist by persistent id.
            intent.putExtra("selectedGenre", selectedGenre.getName());
            intent.putExtra(AlbumsViewFragment.SELECTED_ARTIST, artist.getPersistentId());
            this.startActivity(intent);
        }
        else  // No genre is in the equation...
        {
           // Now determine if we should lead to album results because this artist exists
           // on multiple albums, or go right to track view because this is the only album
           // for this artist.
           if(artist.getAlbumCount() > 1)
           {
               // make sure the albums have been retrieved
               // note: If we are "tablet" mode and songs haven't been retrieved then get those
               //       albums instead so we can display them on the tablet
               if(tablet && artist.getSongs() == null)
                   service.getAlbumsByArtist(artist,true);
               else if(artist.getAlbums() == null)
                   // make sure the albums have been retrieved
                   service.getAlbumsByArtist(artist);

               // More than one album: on a phone this opens the album list for the artist, and on
               // a tablet the songs screen.
               Intent intent = new Intent(this.getActivity(), classToOpen);
               intent.putExtra(AlbumsViewFragment.SELECTED_ARTIST, artist.getPersistentId());
               this.startActivity(intent);
           }
           else
           {
               // make sure the songs have been retrieved so we can display them
               if(artist.getSongs() == null)
                   service.getAlbumsByArtist(artist,true);

               // Start the single songs activity
               Intent intent = new Intent(this.getActivity(), SongsViewActivity.class);
               // With 0 or 1 album, albums are skipped even on a phone. The literal key has the
               // same value as AlbumsViewFragment.SELECTED_ARTIST.
               intent.putExtra("selectedArtist", artist.getPersistentId());
               this.startActivity(intent);
           }
        }
    }

    /**
     * The second argument is the same true that AlbumsViewFragment passes.
     */
    private void setUpWithArtists(List<Artist> artists) { artistsView.setItems(artists, true); }
    //endregion

    //region Set up on click listeners
    private void setUpArtistListeners()
    {
        // Listen to item clicks
        artistsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // get the artist that was selected
                Artist a = (Artist)adapter.getItemAtPosition(position);

                // Do the handling
                dispatchLibraryObjectClicked(a);
            }
        });

        // listen to "drop down" clicks
        artistsView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener()
        {
            @Override
            public void itemClicked(Object object, int action)
            {
                Log.d(TAG, "drop down tapped!");

                // Get the selected artist
                Artist a = (Artist)object;
                // Same action codes as the album drop-down: 0 to 3 and 12 are handled, and
                // everything else is ignored.
                switch(action)
                {
                    case ItemDropDownAction.PLAY_ALL: // Play Now
                        handlePlayArtist(a, UpNextMode.PLAY_NOW, false);
                        break;

                    case ItemDropDownAction.SHUFFLE: // Shuffle
                        handlePlayArtist(a,UpNextMode.SHUFFLE,true);
                        break;

                    case ItemDropDownAction.PLAY_NEXT: // Play Next
                        handlePlayArtist(a,UpNextMode.PLAY_NEXT, false);
                        break;

                    case ItemDropDownAction.ADD_TO_UP_NEXT: // Add to Up Next
                        handlePlayArtist(a, UpNextMode.ADD_TO_UP_NEXT, false);
                        break;

                    case ItemDropDownAction.ADD_TO_PLAY_QUEUE: // Add to playing queue
                        handlePlayArtist(a, UpNextMode.ADD_TO_PLAY_QUEUE, false);
                        break;

                    default:
                        break;
                }
            }
        });
    }
    //endregion

    //region Other stuff
    public void handlePlayArtist(Artist a, int upNextMode, boolean shuffle)
    {
        // The genre is included only when one is selected, so the cued music matches the list
        // being browsed.
        CueMusicOptions options;

        // Create cue music options that happen to be for an artist
        if(this.selectedGenre != null)
            options = new CueMusicOptions(selectedGenre, a, upNextMode, shuffle);
        else
            options = new CueMusicOptions(a, upNextMode, shuffle);
        this.service.cueMusic(options);
    }
    //endregion

    //region Accessors and Mutators
    @Override
    public int getLayoutResId()
    {
        return R.layout.artists_fragment;
    }

    /**
     * These setters don't refresh the list; updateListDisplay or a notification does.
     */
    public void setSelectArtist(Artist a) { selectedArtist = a; }
    public Artist getSelectArtist()       { return selectedArtist; }

    public void setSelectGenre(Genre g) { selectedGenre = g; }
    public Genre getSelectGenre() { return selectedGenre; }
    //endregion

    //region Implementation of INotificationListener
    @Override
    public void handleNotification(Notification<NotificationType> notification)
    {
        // The full artist list replaces the view only while no genre is selected.
        switch(notification.getType())
        {
            case GET_ALL_ARTISTS_FINISHED:
                if(this.selectedGenre == null)
                    setUpWithArtists((List<Artist>)notification.getBody());
                break;

            case GET_ARTISTS_FOR_GENRE_FINISHED:
                // Compared by reference: only the genre instance currently selected refreshes the
                // list.
                if(notification.getBody() == this.selectedGenre)
                    setUpWithArtists(((Genre)notification.getBody()).getArtists());
                break;

            default:
                break;
        }
    }
    //endregion
}
