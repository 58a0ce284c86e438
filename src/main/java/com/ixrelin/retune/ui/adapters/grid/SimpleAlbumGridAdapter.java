/*
 * Binds a list of Album objects to grid cells, each showing artwork, album name, artist name, a
 * highlight area and a drop-down play menu, and acts as the section indexer for fast scrolling.
 * getView inflates a cell and wires its drop-down only when no recycled view is given. Later binds
 * just refill the cached ViewHolder and retag the drop-down with the current album. When a menu
 * entry is picked, the listener reads that tag and passes the chosen action to the grid, which
 * must implement IListViewWithDropDowns. The index stays empty, and every section lookup returns
 * 0, until updateSectionIndexes runs.
 */
package com.ixrelin.retune.ui.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleAlbumGridAdapter extends ArrayAdapter<Album> implements ISectionIndexerWithUpdate
{
    private Context context = null;
    private List<Album> albums = null;
    private ItemsDisplayer mediaDisplayer = null;
    /**
     * The hosting grid; it is passed to every artwork call and cast to IListViewWithDropDowns when
     * a menu entry is picked, so a grid without that interface fails on click.
     */
    private AbsListView listView = null;
    
    /**
     * Maps section labels to positions in albums; it stays null until updateSectionIndexes runs,
     * which causes no trouble because sections starts empty and getPositionForSection then never
     * reads the map.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Starts as an empty array so getSections has something to return before the first update.
     */
    private String[] sections = new String[0];

    public SimpleAlbumGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Album> albums)
    {
        // Resource id 0 is enough because getView is overridden and inflates its own layout; the
        // same list is kept in albums so the superclass count and the lookups here index identical
        // items.
        super(context, 0, albums);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.albums = albums;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // A null convertView means there is no cell to reuse, so the layout is inflated and the
        // one-time setup below runs; reused cells go straight to binding.
        if (rowView == null)
        {
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflator.inflate(R.layout.simple_grid_row, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
            // Keeps the drop-down from taking focus, which in a list or grid row would stop the
            // cell itself from receiving item clicks.
            viewHolder.dropDownButton.setFocusable(false);

            ListViewItemDropDownHelper.setUpDropDownForListView(viewHolder.dropDownButton);

            // set up drop down menu for the new Up Next capable libraries.
            ArrayAdapter<CharSequence> adapter;
            // The library capability is read only when a cell is first built, so a reused cell
            // keeps the menu it was created with.
            if (LibraryInformation.getInstance().hasUpNext())
                adapter = setupUpNextSpinner(viewHolder);
            else
                adapter = setupOldSpinner(viewHolder);

            // specify the layout for the drop down list display style. this is the list that pops
            // up when clicking the drop down on the item.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.dropDownButton.setAdapter(adapter);

            // Keeping the holder on the view spares later binds of this recycled cell the
            // findViewById lookups.
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Album album = albums.get(position);
        
        // Artwork is requested only when it is not already LOADED, yet the bitmap is set in both
        // cases, so the cell shows whatever the album holds right now.
        if (album.isAlbumArtworkLoaded(listView) != LoadState.LOADED)
        {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            album.loadAlbumArtwork(position, artworkSize, R.id.albumIcon, listView);
        }
        holder.imgArtwork.setImageBitmap(album.getAlbumArtwork(listView));
        holder.lblName.setText(album.getName());
        holder.lblInfo.setText(album.getArtistName());
        // Retagging on every bind lets the listener, made once per cell, act on the album shown
        // now and not on the one the cell was first built for.
        holder.dropDownButton.setTag(album);
        
        // Runs on every bind because a recycled cell may still carry the highlight of its previous
        // position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

        return rowView;
    }

    static class ViewHolder
    {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblInfo;
        public View highlightView;
        public ImageWithDropDown dropDownButton;
    }
    
    /**
     * Maps four menu positions to play all, shuffle, play next and add to Up Next, and returns an
     * adapter over the matching string array; the caller sets the drop-down layout and attaches
     * it.
     */
    protected ArrayAdapter<CharSequence> setupUpNextSpinner(final ViewHolder holder)
    {
        holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns)listView;
                Album album = (Album)holder.dropDownButton.getTag();
                
                // Positions follow the entry order of the string array; a position without a case
                // does nothing.
                switch(position)
                {
                    case 0:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
                        break;
                    case 1:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
                        break;
                    case 2:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 3:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                }
            }
        });
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
        return adapter;
    }
    
    /**
     * Three-entry menu for libraries without Up Next, where position 2 adds to the play queue;
     * which string array backs it depends on whether the play queue is editable.
     */
    protected ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder holder)
    {
        holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns)listView;
                Album album = (Album)holder.dropDownButton.getTag();
                
                switch(position)
                {
                    case 0:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
                        break;
                    case 1:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
                        break;
                    case 2:
                        dropDownListView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
                        break;
                }
            }
        });
                
        ArrayAdapter<CharSequence> adapter;
        if (LibraryInformation.getInstance().hasEditablePlayQueue())
            adapter = ArrayAdapter.createFromResource(this.context, R.array.old_album_song_spinner_with_queue, android.R.layout.simple_spinner_item);
        else
            adapter = ArrayAdapter.createFromResource(this.context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
        
        return adapter;
    }
    
    @Override
    public int getPositionForSection(int sectionNumber)
    {
        // Out-of-range section numbers fall back to position 0; with three sections, section 5
        // gives 0, and with no sections yet every non-negative number does.
        return (sectionNumber > sections.length-1) ? 0 : alphaIndexer.get(sections[sectionNumber]);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Passes the same true flag as updateSectionIndexes, so both directions of the index are
        // built the same way.
        return SectionIndexerHelper.getSectionForPosition(albums, sections, position, true);
    }

    @Override
    public Object[] getSections()
    {
        return sections;
    }
    
    @Override
    public void updateSectionIndexes()
    {
        // A new map is made before the helper fills it and returns the labels, so no label from an
        // earlier list stays behind.
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(albums, alphaIndexer, true);
    }
}
