/*
 * Binds a list of songs to rows that each show the song name, a playing indicator and an icon with
 * a drop-down of song actions. When the layout has them, the rows also fill section header views
 * from the song's album. getView inflates or reuses a row, lets the base class set it up, then
 * rebuilds the song drop-down for the bound song and marks the row if it holds the session's
 * current item. The album drop-down is wired once per inflated row in initializeRow, while the
 * song drop-down is rebuilt on every bind because its menu depends on the song. Each menu click
 * maps the clicked index to an ItemDropDownAction and passes it, with the song read from the row's
 * tag, to the list view.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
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
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

/**
 * Depends on the base class calling the fillInHolder, fillInHeader and initializeRow overrides
 * below, and each override casts the holder it gets to this class's ViewHolder.
 */
public class SortedSongAdapter extends LibraryNamedObjectWithHeadersAdapter<Song> {

    /**
     * Reference to the list passed to the constructor, indexed directly by row position in
     * getView, so a position past its end throws.
     */
    protected List<Song> songs = null;

    /**
     * The list view must be a ListView, or the cast below throws ClassCastException, and every
     * drop-down click also casts it to IListViewWithDropDowns. Divider height is set to zero so
     * rows draw with no gap between them.
     */
    public SortedSongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Song> items) {
        super(context, mediaDisplayer, listView,items);
        songs = items;
        ((ListView)listView).setDividerHeight(0);
    }

    /**
     * Returns the row for a position, reusing convertView when one is given, and the position must
     * be a valid index into songs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A null convertView means no row is available for reuse, so a new one is inflated with no
        // parent and given a fresh holder.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sorted_song_row, null);
            ViewHolder holder = new ViewHolder();
            // The holder is read back from the row's tag on the next line, so initializeRow and
            // the base class it calls must store it there.
            initializeRow(rowView, holder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        setUpRow(position, holder);
        Song s = songs.get(position);

        // Rebuilt on every bind, recycled rows included, because the menu entries depend on
        // whether this song supports a genius seed.
        setupSongSpinner(holder, s);

        // Rows inflated without an album drop-down skip this, and when present it carries the same
        // song as the song drop-down.
        if(holder.albumSpinner != null){
            holder.albumSpinner.setTag(s);
        }
        holder.lblSongName.setText(s.getName());

        // The current item and player state are read fresh on each bind, so a row's indicator only
        // changes when the row is rebound.
        PlayerSession ps = LibraryInformation.getInstance().getPlayerSession();

        // Other rows hide the indicator with GONE so it takes no space, which also resets a
        // recycled row that showed it before.
        if(ps.isCurrentItem(s)){
            holder.indicator.setVisibility(View.VISIBLE);
            // Any status other than PLAYING shows the indicator in its not-playing state.
            holder.indicator.setPlaying(ps.getPlayerStatus() == PlayerState.PLAYING);
        }else{
            holder.indicator.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Picks one of four menus: up-next with radio and genius, up-next with radio, up-next only, or
     * the older menu when up-next is absent. Radio counts as supported only when the radio
     * database is non-null. For example, with up-next and a radio database but a song that cannot
     * seed genius, the radio-only menu is used. Each helper also replaces the click listener, so
     * menu and listener change together.
     */
    private void setupSongSpinner(ViewHolder holder, Song s) {
        ArrayAdapter<CharSequence> arrayAdapter = null;
        // Every click listener reads this tag, so clicks act on the song bound last, even after
        // the row is recycled.
        holder.spinner.setTag(s);
        holder.spinner.setVisibility(View.VISIBLE);
        if (LibraryInformation.getInstance().hasUpNext()) {
            boolean radioSupported = LibraryInformation.getInstance().getTunesRadioDatabase() != null;
            if(radioSupported && s.isSupportsGeniusSeed())
               arrayAdapter = setupUpNextWithRadioAndGeniusSongSpinner(holder);
            else if(radioSupported)
                arrayAdapter = setupUpNextWithRadioSongSpinner(holder);
            else
                arrayAdapter = setupUpNextSongSpinner(holder);
        } else {
            arrayAdapter = setupOldSongSpinner(holder);
        }
        // Sets the layout for the opened list, while the closed item uses simple_spinner_item from
        // the helpers.
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinner.setAdapter(arrayAdapter);
    }

    /**
     * Runs after the base class fills its own fields and caches each row view so binds need no
     * further lookups. Views absent from the layout come back null from findViewById, which the
     * albumView and albumSpinner checks rely on.
     */
    @Override
    protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder baseHolder) {
        super.fillInHolder(rowView, baseHolder);

        ViewHolder holder = (ViewHolder)baseHolder;

        holder.headerText = (TextView)rowView.findViewById(R.id.lblHeader);
        holder.lblSongName = (TextView)rowView.findViewById(R.id.lblSongName);
        holder.indicator = (PlayingIndicator)rowView.findViewById(R.id.indicator);
        holder.albumView = (ImageView)rowView.findViewById(R.id.albumIcon);
        holder.headerInfo = (TextView)rowView.findViewById(R.id.lblHeaderInfo);
        holder.spinner = (ImageWithDropDown)rowView.findViewById(R.id.spinner);
        holder.albumSpinner = (ImageWithDropDown)rowView.findViewById(R.id.albumSpinner);
    }

    /**
     * Fills a row's header views from the song's album. When the artwork is not LOADED, a load is
     * requested at the list artwork size, passing this position and the albumIcon id. The image
     * view is then set to whatever getAlbumArtwork returns at this moment.
     */
    @Override
    protected void fillInHeader(Song item, LibraryObjectWithHeadersAdapter.ViewHolder baseHolder , int position){
        ViewHolder holder = (ViewHolder)baseHolder;

        holder.headerText.setText(getHeaderText(item));

        // Album views exist only in some layouts, and headerInfo is filled in the same case, so it
        // is assumed present whenever albumView is.
        if(holder.albumView != null){
            Album album = item.getAlbum();
            if(album.isAlbumArtworkLoaded(listView) != LoadState.LOADED){
                // Size is read from an integer resource on each request.
                int size = context.getResources().getInteger(R.integer.list_view_artwork_size);
                album.loadAlbumArtwork(position,size,R.id.albumIcon,listView);
            }
            holder.albumView.setImageBitmap(album.getAlbumArtwork(listView));
            holder.headerInfo.setText(album.getInfo());
        }

    }

    /**
     * Called only for newly inflated rows, so this runs once per row view rather than on every
     * bind. The album menu is built here because its entries depend only on library-wide settings,
     * not on the song.
     */
    @Override
    protected void initializeRow(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder baseHolder){
        super.initializeRow(rowView,baseHolder);
        ViewHolder holder = (ViewHolder)baseHolder;
        // Not focusable, so a focusable child does not keep the list row from receiving item
        // clicks.
        holder.spinner.setFocusable(false);
        ListViewItemDropDownHelper.setUpDropDownForListView(holder.spinner);

        if(holder.albumSpinner != null){
            ArrayAdapter<CharSequence> arrayAdapter;
            ListViewItemDropDownHelper.setUpDropDownForListView(holder.albumSpinner);

            if (LibraryInformation.getInstance().hasUpNext()) {
                arrayAdapter = setupAlbumUpNextSpinner(holder);
            } else {
                arrayAdapter = setupAlbumOldSpinner(holder);
            }
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.albumSpinner.setAdapter(arrayAdapter);
            holder.albumSpinner.setEnabled(true);
        }

    }

    /**
     * Caches the row's views and is stored as the row's tag, so recycled rows skip findViewById.
     * albumSpinner, albumView and headerInfo may be null when the layout lacks them.
     */
    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder{
        public TextView lblSongName;
        public PlayingIndicator indicator;
        public ImageWithDropDown spinner;
        public ImageWithDropDown albumSpinner;
        public TextView headerText;
        public ImageView albumView;
        public TextView headerInfo;
    }


    /**
     * Menu indexes must follow the order of the song_spinner_with_radio array: 0 play next, 1 add
     * to up next, 2 station from song, 3 rate. Any other index does nothing.
     */
    private ArrayAdapter<CharSequence> setupUpNextWithRadioSongSpinner(final ViewHolder holder) {
        holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                // The tag is read at click time rather than capturing a song, since the holder
                // outlives the song it was first bound to.
                Song s = (Song) holder.spinner.getTag();
                switch (position) {
                    case 0:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        lv.performDropDownSelected(s, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        lv.performDropDownSelected(s, ItemDropDownAction.CREATE_STATION_FROM_SONG);
                        break;
                    case 3:
                        lv.performDropDownSelected(s, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> arrayAdapter =
                ArrayAdapter.createFromResource(context,
                        R.array.song_spinner_with_radio, android.R.layout.simple_spinner_item);
        return arrayAdapter;
    }

    /**
     * Same as the radio menu, with a genius playlist entry inserted at index 2 that moves station
     * to 3 and rate to 4. For example, index 3 creates a station here, while in the radio-only
     * menu it rates.
     */
    private ArrayAdapter<CharSequence> setupUpNextWithRadioAndGeniusSongSpinner(final ViewHolder holder) {
        holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                Song s = (Song) holder.spinner.getTag();
                switch (position) {
                    case 0:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        lv.performDropDownSelected(s, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        lv.performDropDownSelected(s, ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG);
                        break;
                    case 3:
                        lv.performDropDownSelected(s, ItemDropDownAction.CREATE_STATION_FROM_SONG);
                        break;
                    case 4:
                        lv.performDropDownSelected(s, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> arrayAdapter =
                ArrayAdapter.createFromResource(context,
                        R.array.song_spinner_with_radio_and_genius_playlist, android.R.layout.simple_spinner_item);
        return arrayAdapter;
    }

    /**
     * Three-entry up-next menu without radio: 0 play next, 1 add to up next, 2 rate, matching the
     * order of the song_spinner array.
     */
    private ArrayAdapter<CharSequence> setupUpNextSongSpinner(final ViewHolder holder) {
        holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                Song s = (Song) holder.spinner.getTag();
                switch (position) {
                    case 0:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        lv.performDropDownSelected(s, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        lv.performDropDownSelected(s, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(context,
                R.array.song_spinner, android.R.layout.simple_spinner_item);
        return arrayAdapter;
    }

    /**
     * Album actions for up-next libraries: 0 play album, 1 shuffle, 2 play next, 3 add to up next.
     * The song whose album is acted on comes from the song drop-down's tag, which getView sets to
     * the same song as the album drop-down's tag.
     */
    protected ArrayAdapter<CharSequence> setupAlbumUpNextSpinner(final ViewHolder holder) {

        holder.albumSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                Song s = (Song) holder.spinner.getTag();
                switch (position) {
                    case 0:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_ALL_ALBUM);
                        break;
                    case 1:
                        lv.performDropDownSelected(s, ItemDropDownAction.SHUFFLE_ALBUM);
                        break;
                    case 2:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_ALBUM_NEXT);
                        break;
                    case 3:
                        lv.performDropDownSelected(s, ItemDropDownAction.ADD_ALBUM_TO_UP_NEXT);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> arrayAdapter =
                ArrayAdapter.createFromResource(context,
                        R.array.album_song_spinner, android.R.layout.simple_spinner_item);
        return arrayAdapter;
    }

    /**
     * Album actions without up-next: 0 play album, 1 shuffle, 2 add to play queue. The same
     * listener serves both arrays chosen below, and only the entries offered differ with
     * hasEditablePlayQueue.
     */
    protected ArrayAdapter<CharSequence> setupAlbumOldSpinner(final ViewHolder holder) {
        holder.albumSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                Song s = (Song) holder.spinner.getTag();
                switch (position) {
                    case 0:
                        lv.performDropDownSelected(s, ItemDropDownAction.PLAY_ALL_ALBUM);
                        break;
                    case 1:
                        lv.performDropDownSelected(s, ItemDropDownAction.SHUFFLE_ALBUM);
                        break;
                    case 2:
                        lv.performDropDownSelected(s, ItemDropDownAction.ADD_ALBUM_TO_PLAY_QUEUE);
                        break;
                }
            }
        });
        ArrayAdapter<CharSequence> arrayAdapter;
        if (LibraryInformation.getInstance().hasEditablePlayQueue()) {
            arrayAdapter = ArrayAdapter.createFromResource(context,
                    R.array.old_album_song_spinner_with_queue, android.R.layout.simple_spinner_item);
        } else {
            arrayAdapter = ArrayAdapter.createFromResource(context,
                    R.array.play_list_spinner, android.R.layout.simple_spinner_item);
        }
        return arrayAdapter;
    }

    /**
     * Older song menu, chosen by whether the play queue is editable. With an editable queue, index
     * 0 adds to the queue and 1 rates. Without one, the single entry at index 0 rates. Each branch
     * sets the listener and the array together so indexes stay aligned with the entries shown.
     */
    private ArrayAdapter<CharSequence> setupOldSongSpinner(final ViewHolder holder) {
        ArrayAdapter<CharSequence> arrayAdapter;
        if (LibraryInformation.getInstance().hasEditablePlayQueue()) {
            holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                    Song s = (Song) holder.spinner.getTag();
                    switch (position) {
                        case 0:
                            lv.performDropDownSelected(s, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
                            break;
                        case 1:
                            lv.performDropDownSelected(s, ItemDropDownAction.RATE);
                            break;
                    }
                }
            });
            arrayAdapter = ArrayAdapter.createFromResource(context,
                    R.array.old_song_spinner_with_queue, android.R.layout.simple_spinner_item);
        } else {
            holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    IListViewWithDropDowns lv = (IListViewWithDropDowns)listView;
                    Song s = (Song) holder.spinner.getTag();
                    switch (position) {
                        case 0:
                            lv.performDropDownSelected(s, ItemDropDownAction.RATE);
                            break;
                    }
                }
            });
            arrayAdapter = ArrayAdapter.createFromResource(context,
                    R.array.old_song_spinner, android.R.layout.simple_spinner_item);
        }
        return arrayAdapter;
    }
}
