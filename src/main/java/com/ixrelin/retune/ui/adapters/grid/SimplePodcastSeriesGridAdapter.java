/*
 * Binds podcast series to grid cells showing artwork, a name and an episode count, and provides
 * the grid's section index. getView reuses rows through a ViewHolder kept in the view's tag, and
 * it starts artwork loading for any series whose artwork is not yet LOADED. The section methods
 * share the sections array and the alphaIndexer map, which only updateSectionIndexes fills through
 * SectionIndexerHelper. Until it runs, every non-negative section maps to position 0.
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
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimplePodcastSeriesGridAdapter extends ArrayAdapter<PodcastSeries> implements ISectionIndexerWithUpdate {

    private Context context = null;
    private List<PodcastSeries> series = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    /**
     * Maps each section label to a position; it stays null until updateSectionIndexes runs.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Starts empty so that section lookups return 0 before the first index build.
     */
    private String[] sections = new String[0];

    public SimplePodcastSeriesGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView gridView, List<PodcastSeries> objects) {
        super(context,0,objects);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.series = objects;
        this.listView = gridView;
    }

    static class ViewHolder {
        public TextView lblName;
        public TextView lblInfo;
        public ImageView imgArtwork;
        public View highlightView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This layout has no drop-down and no playing indicator, so the holder keeps only the
            // labels, the artwork and the highlight.
            rowView = inflater.inflate(R.layout.simple_grid_no_drop_down_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.imgArtwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        PodcastSeries singleSeries = series.get(position);
        // Loading is requested with the row position, the grid_view_artwork_size value, the
        // artwork view id and the grid. The bitmap set next is whatever the series returns now.
        if(singleSeries.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            singleSeries.loadAlbumArtwork(position,artworkSize, R.id.albumIcon, listView);
        }

        holder.imgArtwork.setImageBitmap(singleSeries.getAlbumArtwork(listView));
        holder.lblName.setText(singleSeries.getName());

        String totalEpisodes = singleSeries.getTotalShows() + " episode";
        // A count of 0 or 1 uses the singular episode_lower format, and anything above 1 uses the
        // plural episodes_lower. Both formats receive the count, so 5 produces the plural text
        // with 5 filled in.
        if(singleSeries.getTotalShows() <= 1) {
            totalEpisodes = String.format(context.getString(R.string.episode_lower), singleSeries.getTotalShows());
        }
        else {
            totalEpisodes = String.format(context.getString(R.string.episodes_lower), singleSeries.getTotalShows());
        }
        holder.lblInfo.setText(totalEpisodes);

        // The highlight is recomputed on every bind from the displayer and position, so recycled
        // cells get the highlight for their new position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView,mediaDisplayer,position);

        return rowView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Sections past the end map to position 0; any other section is looked up by its label in
        // alphaIndexer.
        return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Unlike the movie adapter, the helper overloads are called without the extra flag, both
        // here and in updateSectionIndexes.
        return SectionIndexerHelper.getSectionForPosition(series, sections, position);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void updateSectionIndexes() {
        alphaIndexer = new HashMap<String, Integer>();
        // Replaces both the map and the labels together, so getPositionForSection always reads
        // labels that belong to the current map.
        sections = SectionIndexerHelper.fillInSectionIndexer(series,alphaIndexer);
    }
}
