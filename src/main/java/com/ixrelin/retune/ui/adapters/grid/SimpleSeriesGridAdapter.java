/*
 * Binds a list of Series to grid cells that show artwork, a name and an unviewed count, and
 * provides the A-to-Z section index used for fast scrolling. getView reuses recycled cells through
 * a ViewHolder kept in the cell's tag, and it starts an artwork load whenever a series' artwork is
 * not yet loaded. The section structures start empty, so updateSectionIndexes must be called after
 * the list is filled before section lookups return anything but 0.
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
import com.ixrelin.retune.data.Series;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleSeriesGridAdapter extends ArrayAdapter<Series> implements ISectionIndexerWithUpdate {

    private Context context = null;
    private List<Series> series = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

    /**
     * Maps each section label to the list position where that section starts; null until
     * updateSectionIndexes runs.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Section labels in the order getSections reports them; empty until updateSectionIndexes runs.
     */
    private String[] sections = new String[0];

    public SimpleSeriesGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView,
            List<Series> series) {
        super(context, 0, series);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.series = series;
        this.listView = listView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes on the XML root are not applied at
            // inflation time.
            rowView = inflater.inflate(R.layout.simple_grid_no_drop_down_row, null);
            // configure view holder
            SimpleSeriesGridAdapter.ViewHolder viewHolder = new SimpleSeriesGridAdapter.ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.imgArtwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Storing the holder in the tag lets a recycled cell skip the findViewById lookups on
            // later calls.
            rowView.setTag(viewHolder);
        }

        // fill data
        SimpleSeriesGridAdapter.ViewHolder holder = (SimpleSeriesGridAdapter.ViewHolder) rowView.getTag();
        Series singleSeries = series.get(position);
        // Any state other than LOADED starts a load at grid_view_artwork_size for this position,
        // and the bitmap set below is whatever getAlbumArtwork returns at this moment.
        if (singleSeries.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int size = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            singleSeries.loadAlbumArtwork(position, size, R.id.albumIcon, listView);
        }
        holder.imgArtwork.setImageBitmap(singleSeries.getAlbumArtwork(listView));
        holder.lblName.setText(singleSeries.getName());
        // The unviewed string is a format pattern whose placeholder is filled with the series'
        // unviewed count, e.g. 3.
        String unviewedText = String.format(context.getString(R.string.unviewed), singleSeries.getTotalUnviewed());
        holder.lblInfo.setText(unviewedText);
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
        return rowView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int section) {
        // A section past the end falls back to position 0: with sections {"A","B"}, section 2
        // returns 0 while section 1 returns the position stored for "B". With the initial empty
        // array, every section returns 0.
        return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int position) {
        return SectionIndexerHelper.getSectionForPosition(series, sections, position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Rebuilds both index structures from the current list, starting from a fresh map so labels
     * from earlier contents are dropped; the helper fills the map and returns the labels. Call
     * this after the list changes.
     */
    @Override
    public void updateSectionIndexes() {
        // Construct the hash, trees for the A to Z sorting
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(series, alphaIndexer);
    }

    static class ViewHolder {
        public TextView lblName;
        public TextView lblInfo;
        public ImageView imgArtwork;
        public View highlightView;
    }

}
