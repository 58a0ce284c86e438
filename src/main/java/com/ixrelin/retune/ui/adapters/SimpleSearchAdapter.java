/*
 * Binds mixed search results (albums, artists, songs, movies, series and other library objects) to
 * rows with a header, name, artwork, playing indicator and an action drop-down. getView inflates a
 * row only when no recycled one is given, and wires the drop-down listener once per row view.
 * Then, on every call, it runs setUpRow to pick the drop-down entries for the item, resets the
 * shared fields and hands the item to the fillIn method for its type. The drop-down's tag carries
 * the bound item, so the listener, which outlives any single binding, reads the item from there
 * and maps the chosen index to an action on the list view. getHeaderText groups items under a
 * localized label chosen by type.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.data.LibraryNamedWithArtworkObject;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SimpleSearchAdapter extends LibraryObjectWithHeadersAdapter<LibraryNamedObject> {

    /**
     * Holds the row's child views, looked up once in fillInHolder, so a recycled row is rebound
     * without new findViewById lookups.
     */
    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
        public TextView headerText;
        public TextView lblName;
        public ImageWithDropDown spinner;
        public ImageView image;
        public PlayingIndicator indicator;
        public TextView lblSongInfo;
    }

    /**
     * Same list handed to the base constructor; getView reads each position's item from it, so
     * positions must stay within its size.
     */
    protected List<LibraryNamedObject> objects = null;

    /**
     * The list view must be a ListView, because the constructor casts it to drop row dividers. It
     * must also implement IListViewWithDropDowns, because the drop-down listener casts it to that
     * type.
     */
    public SimpleSearchAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<LibraryNamedObject> objects) {
        super(context, mediaDisplayer, listView, objects);
        this.objects = objects;

        ((ListView) listView).setDividerHeight(0);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated, given a holder
        // and wired to its drop-down listener; recycled rows already carry all of these.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_search_row, null);

            holder = new ViewHolder();
            initializeRow(rowView, holder);
            final ViewHolder finalHolder = holder;

            ListViewItemDropDownHelper.setUpDropDownForListView(finalHolder.spinner);

            // Created once per row view and kept across rebinds, so it must not capture the item;
            // it reads the item from the spinner tag set at the end of getView.
            finalHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int selectedItem, long l) {
                    final IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                    LibraryNamedObject object = (LibraryNamedObject) finalHolder.spinner.getTag();

                    // Each index-to-action mapping must follow the entry order of the array that
                    // setUpRow installed for this row. Songs get extra actions depending on
                    // whether a radio database exists, whether the song can seed Genius and
                    // whether Up Next is available. Other items use play all, shuffle, play next
                    // and add to Up Next. An index with no case does nothing.
                    if (object instanceof Song) {
                        // Example: with a radio database and a Genius-seed song, index 2 creates a
                        // Genius playlist and index 4 rates. Without Genius support, the same
                        // index 2 creates a station and rating moves to index 3.
                        if (LibraryInformation.getInstance().getTunesRadioDatabase() != null && ((Song) object).isSupportsGeniusSeed()) {
                            switch (selectedItem)
                            {
                                case 0: dropDownListView.performDropDownSelected(object, ItemDropDownAction.PLAY_NEXT); break;
                                case 1: dropDownListView.performDropDownSelected(object, ItemDropDownAction.ADD_TO_UP_NEXT); break;
                                case 2: dropDownListView.performDropDownSelected(object, ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG); break;
                                case 3: dropDownListView.performDropDownSelected(object, ItemDropDownAction.CREATE_STATION_FROM_SONG); break;
                                case 4: dropDownListView.performDropDownSelected(object, ItemDropDownAction.RATE); break;
                            }
                        } else if (LibraryInformation.getInstance().getTunesRadioDatabase() != null) {
                            switch (selectedItem)
                            {
                                case 0: dropDownListView.performDropDownSelected(object, ItemDropDownAction.PLAY_NEXT); break;
                                case 1: dropDownListView.performDropDownSelected(object, ItemDropDownAction.ADD_TO_UP_NEXT); break;
                                case 2: dropDownListView.performDropDownSelected(object, ItemDropDownAction.CREATE_STATION_FROM_SONG); break;
                                case 3: dropDownListView.performDropDownSelected(object, ItemDropDownAction.RATE); break;
                            }
                        } else if (LibraryInformation.getInstance().hasUpNext()) {
                            switch (selectedItem)
                            {
                                case 0: dropDownListView.performDropDownSelected(object, ItemDropDownAction.PLAY_NEXT); break;
                                case 1: dropDownListView.performDropDownSelected(object, ItemDropDownAction.ADD_TO_UP_NEXT); break;
                                case 2: dropDownListView.performDropDownSelected(object, ItemDropDownAction.RATE); break;
                            }
                        } else {
                            switch (selectedItem)
                            {
                                case 0: dropDownListView.performDropDownSelected(object, ItemDropDownAction.RATE); break;
                            }
                        }
                    } else {
                        switch (selectedItem)
                        {
                            case 0: dropDownListView.performDropDownSelected(object, ItemDropDownAction.PLAY_ALL); break;
                            case 1: dropDownListView.performDropDownSelected(object, ItemDropDownAction.SHUFFLE); break;
                            case 2: dropDownListView.performDropDownSelected(object, ItemDropDownAction.PLAY_NEXT); break;
                            case 3: dropDownListView.performDropDownSelected(object, ItemDropDownAction.ADD_TO_UP_NEXT); break;
                        }
                    }
                }
            });

            // Initial entries for a new row; setUpRow, called just below on every bind, replaces
            // this adapter with one chosen for the item.
            ArrayAdapter<CharSequence> adapter;
            if(LibraryInformation.getInstance().hasUpNext()) {
                adapter = ArrayAdapter.createFromResource(
                      context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
            } else{
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            finalHolder.spinner.setAdapter(adapter);
        }
        // The row's tag must hold this class's ViewHolder for fresh and recycled rows alike, since
        // the cast assumes it.
        holder = (ViewHolder) rowView.getTag();

        // Installs drop-down entries that match this item before the type-specific fill-in runs;
        // the base row setup runs first inside it.
        setUpRow(position, holder);

        final LibraryNamedObject object = objects.get(position);

        // Recycled rows keep the previous item's state. Several fillIn methods leave these views
        // untouched, and only fillInSong sets the song info line, so all three are reset before
        // each bind.
        holder.indicator.setVisibility(View.GONE);  // Default to hidden.
        holder.lblSongInfo.setText("");  // Default to empty.
        holder.lblSongInfo.setVisibility(View.GONE);  // Default to hidden.

        // The first matching type wins. For an item matching none of them, the name and drop-down
        // visibility stay as the recycled row had them.
        if (object instanceof Album) {
            fillInAlbum(position, holder, (Album) object);
        } else if (object instanceof Artist) {
            fillInArtist(position, holder, (Artist) object);
        } else if (object instanceof Song) {
            fillInSong(position, holder, (Song) object);
        } else if (object instanceof Movie) {
            fillInMovie(position, holder, (Movie) object);
        } else if (object instanceof Series) {
            fillInSeries(position, holder, (Series) object);
        } else if (object instanceof PodcastSeries) {
            fillInPodcastSeries(position, holder, (PodcastSeries) object);
        } else if (object instanceof AudioBookAlbum) {
            fillInAudioBookAlbum(position, holder, (AudioBookAlbum) object);
        } else if (object instanceof Course) {
            fillInCourse(position, holder, (Course) object);
        } else if (object instanceof TVShow) {
            fillInTVShow(position, holder, (TVShow) object);
        } else if (object instanceof Podcast) {
            fillInPodcast(position, holder, (Podcast) object);
        } else if (object instanceof CourseClass) {
            fillInClass(position, holder, (CourseClass) object);
        }

        // Artwork-capable items show their current bitmap at once and, unless loading has
        // finished, start a load for this position, sized for list rows and aimed at the icon
        // view. Other items show the themed empty-album image.
        if (object instanceof LibraryNamedWithArtworkObject) {
            final LibraryNamedWithArtworkObject artworkItem = (LibraryNamedWithArtworkObject) object;

            holder.image.setImageBitmap(artworkItem.getAlbumArtwork(listView));
            if (artworkItem.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
                int size = context.getResources().getInteger(R.integer.list_view_artwork_size);
                artworkItem.loadAlbumArtwork(position, size, R.id.icon, listView);
            }
        } else {
            holder.image.setImageBitmap(((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums)).getBitmap());
        }

        // Refreshed on every bind so the drop-down listener acts on the item now shown, not on the
        // one the recycled row last held.
        holder.spinner.setTag(object);

        return (rowView);
    }

    /**
     * Picks the drop-down array from two global conditions and the item type. With Up Next and a
     * radio database, songs get the radio list, plus the Genius playlist entry when the song can
     * seed it. With Up Next only, songs get the plain song list; with neither, songs get the old
     * song list. Non-songs get the play-list entries, including play next only when Up Next is
     * available.
     */
    @Override
    protected void setUpRow(int position, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
        super.setUpRow(position, holder);

        ViewHolder simpleHolder = (ViewHolder) holder;

        final Object object = items.get(position);

        ArrayAdapter<CharSequence> adapter;

        if(LibraryInformation.getInstance().hasUpNext() && LibraryInformation.getInstance().getTunesRadioDatabase() != null) {

            if (object instanceof Song) {
                if (((Song) object).isSupportsGeniusSeed()) {
                    adapter = ArrayAdapter.createFromResource(
                            context, R.array.song_spinner_with_radio_and_genius_playlist, android.R.layout.simple_spinner_item);
                } else {
                    adapter = ArrayAdapter.createFromResource(
                            context, R.array.song_spinner_with_radio, android.R.layout.simple_spinner_item);
                }
            } else {
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
            }
        } else if(LibraryInformation.getInstance().hasUpNext()){

            if (object instanceof Song) {
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.song_spinner, android.R.layout.simple_spinner_item);
            } else {
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
            }
        } else {

            if (object instanceof Song) {
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.old_song_spinner, android.R.layout.simple_spinner_item);
            } else {
                adapter = ArrayAdapter.createFromResource(
                        context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
            }
        }
        // Both the closed spinner and its drop-down use the platform's standard spinner item
        // layouts.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        simpleHolder.spinner.setAdapter(adapter);
    }

    /**
     * Extends the base holder lookup with this row layout's views. The ids must exist in the
     * inflated layout, since getView uses every field without null checks.
     */
    @Override
    protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
        super.fillInHolder(rowView, holder);

        ViewHolder simpleHolder = (ViewHolder) holder;
        simpleHolder.headerText = (TextView) rowView.findViewById(R.id.lblHeader);
        simpleHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
        simpleHolder.spinner = (ImageWithDropDown) rowView.findViewById(R.id.spinner);
        simpleHolder.image  = (ImageView) rowView.findViewById(R.id.icon);
        simpleHolder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
        simpleHolder.lblSongInfo = (TextView) rowView.findViewById(R.id.lblSongInfo);
    }

    /**
     * Sets the section label from the item's type through getHeaderText; the position argument is
     * not used.
     */
    @Override
    protected void fillInHeader(LibraryNamedObject object, LibraryObjectWithHeadersAdapter.ViewHolder holder, int position) {
        ViewHolder simpleHolder = (ViewHolder) holder;

        simpleHolder.headerText.setText(getHeaderText(object));
    }

    /**
     * Albums and artists show only their name and keep the drop-down, which offers the play-list
     * actions.
     */
    public void fillInAlbum(int position, ViewHolder holder, Album album) {
        holder.lblName.setText(album.getName());
        holder.spinner.setVisibility(View.VISIBLE);
    }

    public void fillInArtist(int position, ViewHolder holder, Artist artist) {
        holder.lblName.setText(artist.getName());
        holder.spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Songs show the name, a playing indicator when the session's current item is this song, the
     * drop-down, and a line with artist and album.
     */
    public void fillInSong(int position, ViewHolder holder, Song song) {
        holder.lblName.setText(song.getName());

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if(playerSession.isCurrentItem(song)){
            holder.indicator.setVisibility(View.VISIBLE);
            // The indicator is marked playing only when the player status is PLAYING; any other
            // status shows it as not playing.
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        holder.spinner.setVisibility(View.VISIBLE);

        // Show artist and album.
        holder.lblSongInfo.setVisibility(View.VISIBLE);
        holder.lblSongInfo.setText(TextHelper.getSongInfoText(song.getArtistName(), song.getAlbumName()));
        holder.lblSongInfo.setText(TextHelper.getSongInfoText(song.getArtistName(), song.getAlbumName()));
    }

    /**
     * Movies, TV shows, podcasts and classes show the playing indicator as songs do, but hide the
     * drop-down, so no actions are offered for them.
     */
    public void fillInMovie(int position, ViewHolder holder, Movie movie) {
        holder.lblName.setText(movie.getName());

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if(playerSession.isCurrentItem(movie)){
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        holder.spinner.setVisibility(View.GONE);
    }

    /**
     * Series, podcast series, audiobook albums and courses show only their name, with the
     * indicator and drop-down hidden.
     */
    public void fillInSeries(int position, ViewHolder holder, Series series) {
        holder.lblName.setText(series.getName());
        holder.indicator.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInPodcastSeries(int position, ViewHolder holder, PodcastSeries series) {
        holder.lblName.setText(series.getName());
        holder.indicator.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInAudioBookAlbum(int position, ViewHolder holder, AudioBookAlbum album) {
        holder.lblName.setText(album.getName());
        holder.indicator.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInCourse(int position, ViewHolder holder, Course course) {
        holder.lblName.setText(course.getName());
        holder.indicator.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInTVShow(int position, ViewHolder holder, TVShow show) {
        holder.lblName.setText(show.getName());

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if(playerSession.isCurrentItem(show)){
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInPodcast(int position, ViewHolder holder, Podcast show) {
        holder.lblName.setText(show.getName());

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if(playerSession.isCurrentItem(show)){
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        holder.spinner.setVisibility(View.GONE);
    }

    public void fillInClass(int position, ViewHolder holder, CourseClass courseClass) {
        holder.lblName.setText(courseClass.getName());

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if(playerSession.isCurrentItem(courseClass)){
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        holder.spinner.setVisibility(View.GONE);
    }

    /**
     * Maps the item type to a localized section label, checked in the same order as getView.
     * Anything else falls through to the episodes label; for example, a TVShow, Podcast or
     * CourseClass is grouped under episodes.
     */
    @Override
    protected String getHeaderText(LibraryNamedObject object) {
        if (object instanceof Album) {
            return RetuneApplication.getAppContext().getString(R.string.albums);
        } else if (object instanceof Artist) {
            return RetuneApplication.getAppContext().getString(R.string.artists);
        } else if (object instanceof Song) {
            return RetuneApplication.getAppContext().getString(R.string.songs);
        } else if (object instanceof Movie) {
            return RetuneApplication.getAppContext().getString(R.string.movies);
        } else if (object instanceof Series) {
            return RetuneApplication.getAppContext().getString(R.string.tv_series);
        } else if (object instanceof PodcastSeries) {
            return RetuneApplication.getAppContext().getString(R.string.podcasts);
        } else if (object instanceof AudioBookAlbum) {
            return RetuneApplication.getAppContext().getString(R.string.audiobooks);
        } else if (object instanceof Course) {
            return RetuneApplication.getAppContext().getString(R.string.itunes_u);
        } else {
            return RetuneApplication.getAppContext().getString(R.string.episodes);
        }
    }
}
