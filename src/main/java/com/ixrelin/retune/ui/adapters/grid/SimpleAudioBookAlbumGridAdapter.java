/*
 * Binds AudioBookAlbum objects to grid cells showing artwork, name and author with a highlight
 * area, and serves as the section indexer for fast scrolling; these cells have no drop-down menu.
 * getView inflates a cell and caches its child views only when no recycled view is given, then
 * refills them on every call. The sections array and alphaIndexer map hold nothing until
 * updateSectionIndexes runs, and section lookups return 0 before that.
 */
package com.ixrelin.retune.ui.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleAudioBookAlbumGridAdapter extends ArrayAdapter<AudioBookAlbum> implements ISectionIndexerWithUpdate
{
    private Context context = null;
    private List<AudioBookAlbum> albums = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    
    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    public SimpleAudioBookAlbumGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<AudioBookAlbum> albums)
    {
        // Layout id 0 is never used because getView inflates its own layout; the list is shared
        // with the superclass.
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

        if (rowView == null)
        {
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflator.inflate(R.layout.simple_grid_no_drop_down_row, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            // CENTER_INSIDE scales artwork down to fit while keeping its aspect ratio, with no
            // cropping and no enlarging.
            viewHolder.imgArtwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        AudioBookAlbum album = albums.get(position);
        
        // A load is started only when the artwork is not yet LOADED, but the bitmap is set either
        // way from what the album currently holds.
        if (album.isAlbumArtworkLoaded(listView) != LoadState.LOADED)
        {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            album.loadAlbumArtwork(position, artworkSize, R.id.albumIcon, listView);
        }
        holder.imgArtwork.setImageBitmap(album.getAlbumArtwork(listView));
        holder.lblName.setText(album.getName());
        holder.lblInfo.setText(album.getAuthor());
        
        // Repeated on every bind so a recycled cell drops the highlight of its previous position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

        return rowView;
    }

    static class ViewHolder
    {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblInfo;
        public View highlightView;
    }
    
    @Override
    public int getPositionForSection(int sectionNumber)
    {
        // Past the last section the result is 0; with no sections yet, no non-negative number ever
        // reaches the null map.
        return (sectionNumber > sections.length-1) ? 0 : alphaIndexer.get(sections[sectionNumber]);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Uses the helper overload without the extra flag, matching the fill call below.
        return SectionIndexerHelper.getSectionForPosition(albums, sections, position);
    }

    @Override
    public Object[] getSections()
    {
        return sections;
    }
    
    @Override
    public void updateSectionIndexes()
    {
        // The map is renewed before the helper fills it, so no earlier labels remain.
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(albums, alphaIndexer);
    }
}
