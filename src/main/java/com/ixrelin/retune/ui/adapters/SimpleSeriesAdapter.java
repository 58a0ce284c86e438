/*
 * Shows each TV series as a row with artwork, name, unviewed count, an optional episode count and
 * a highlight area, and indexes the list into sections for fast scrolling. getView reuses recycled
 * rows through a ViewHolder kept in the row tag, starts an artwork load when one is needed, then
 * fills the labels. The section index changes only in updateSectionIndexes, which must run after
 * the series list changes.
 */
package com.ixrelin.retune.ui.adapters;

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

public class SimpleSeriesAdapter extends ArrayAdapter<Series> implements ISectionIndexerWithUpdate {

    /**
     * Caches the row's child views so a recycled row is bound without new findViewById lookups.
     */
    static class ViewHolder {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblTotalUnviewed;
        public View highlightView;
        public TextView lblTotalShows;
    }

    private Context context = null;
    private List<Series> series = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    /**
     * Maps each section label to a list position and stays null until updateSectionIndexes runs;
     * sections starts empty, so lookups before then stay in range.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    public SimpleSeriesAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Series> series) {
        super(context, 0, series);

        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.series = series;
        this.listView = listView;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;
        // Views are inflated and cached only for a fresh row; recycled rows give back the holder
        // stored in their tag here.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_series_row, null);

            holder = new ViewHolder();
            holder.imgArtwork = (ImageView)rowView.findViewById(R.id.albumIcon);
            holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            holder.lblTotalUnviewed = (TextView) rowView.findViewById(R.id.lblTotalUnviewed);
            holder.highlightView = rowView.findViewById(R.id.highlightArea);
            holder.lblTotalShows = (TextView) rowView.findViewById(R.id.lblTotalShows);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        Series singleSeries = series.get(position);

        // The load is requested before the bitmap is set, so the row shows whatever artwork the
        // series holds now, while the load for this position uses the large list size and targets
        // the albumIcon view.
        if(singleSeries.isAlbumArtworkLoaded(listView) != LoadState.LOADED){
            int size = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
            singleSeries.loadAlbumArtwork(position, size, R.id.albumIcon, listView);
        }

        holder.imgArtwork.setImageBitmap(singleSeries.getAlbumArtwork(listView));
        holder.lblName.setText(singleSeries.getName());

        String unviewedText;

        unviewedText = String.format(context.getString(R.string.unviewed), singleSeries.getTotalUnviewed());
        holder.lblTotalUnviewed.setText(unviewedText);

        // findViewById returns null when the inflated layout has no lblTotalShows view, so the
        // episode count is shown only where the layout provides it.
        if(holder.lblTotalShows != null){
            String totalViewedText = singleSeries.getTotalShows() + " episode";

            // Counts of 0 or 1 use the singular format: 1 gives the episode string, and 3 gives
            // the plural episodes string.
            if(singleSeries.getTotalShows() <= 1){
                totalViewedText = String.format(context.getString(R.string.episode_lower), singleSeries.getTotalShows());
            } else {
                totalViewedText = String.format(context.getString(R.string.episodes_lower), singleSeries.getTotalShows());
            }

            holder.lblTotalShows.setText(totalViewedText);
        }

        // Colours the highlight area from the displayer's state for this row's position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

        return (rowView);
    }

    @Override
    public int getPositionForSection(int section) {
        // Sections past the last one map to position 0. Before the first update the array is
        // empty, so any non-negative section returns 0 without reading the null map.
        return (section > sections.length - 1) ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return SectionIndexerHelper.getSectionForPosition(this.series, sections, position);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Rebuilds the index from the current series list into a fresh map, replacing the previous
     * sections.
     */
    @Override
    public void updateSectionIndexes() {
        alphaIndexer = new HashMap<>();
        sections = SectionIndexerHelper.fillInSectionIndexer(this.series, alphaIndexer);
    }
}
