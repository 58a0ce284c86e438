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
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Shows podcast series and also acts as a section indexer. Sections stay empty until
 * updateSectionIndexes is called.
 */
public class SimplePodcastSeriesAdapter extends ArrayAdapter<PodcastSeries> implements ISectionIndexerWithUpdate {

	private Context context = null;
	private List<PodcastSeries> series = null;
	private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Starting with no sections means getPositionForSection returns 0 before alphaIndexer, still
     * null, is ever read.
     */
    private String[] sections = new String[0];

	public SimplePodcastSeriesAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<PodcastSeries> series) {
		super(context, 0, series);
		
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.series = series;
        this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the view
		View rowView = convertView;
		
		// Check to see if we need to create it
		if (rowView == null) {
			// Get the actual row view
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root the row is not attached to the parent, and its root layout_
			// attributes are not resolved against it.
			rowView = inflater.inflate(R.layout.simple_podcast_series_row, null);
			
			// Set up holder
			ViewHolder holder = new ViewHolder();
			
			// Save the artwork view
			holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
			
			// Save the label view
			holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            
            // Set the highlight view
            holder.highlightView = rowView.findViewById(R.id.highlightArea);

            // Save the total shows
            holder.lblTotalShows = (TextView) rowView.findViewById(R.id.lblTotalShows);

			// Save the holder
			rowView.setTag(holder);
		}
		
		// Get the holder
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Get the current series
		PodcastSeries singleSeries = series.get(position);
		
		// Check to see if we need to get the artwork
		if (singleSeries.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED) {
			// Get the size
			int size = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			
			// Load the series' artwork
			singleSeries.loadAlbumArtwork(position, size, R.id.albumIcon, this.listView);
		}
		
		// Set on every bind, even while a load is pending, so a recycled row's image is always
		// replaced.
		holder.imgArtwork.setImageBitmap(singleSeries.getAlbumArtwork(this.listView));
		
		// Set the name
		holder.lblName.setText(singleSeries.getName());

        // Check to see if there is a total shows field
        if (holder.lblTotalShows != null) {
            // Set the shows label
            String showsFormat = singleSeries.getTotalShows() + " episode";

            // Counts of 0 and 1 use the singular string. For example, 1 formats episode_lower with
            // 1, and 3 formats episodes_lower with 3.
            if (singleSeries.getTotalShows() <= 1) {
                showsFormat = String.format(context.getString(R.string.episode_lower), singleSeries.getTotalShows());
            } else {
                showsFormat = String.format(context.getString(R.string.episodes_lower), singleSeries.getTotalShows());
            }

            // Set the field
            holder.lblTotalShows.setText(showsFormat);
        }

	    // Set the highlight color
	    ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		// Return the row view
		return rowView;
	}

    /**
     * Any section past the end, including every section while none are built, maps to position 0.
     */
    @Override
    public int getPositionForSection(int section) {
        // Bound check
        if (section > sections.length - 1) {
            return 0;
        } else {
            // Get the position
            return alphaIndexer.get(sections[section]);
        }
    }

    @Override
    public int getSectionForPosition(int i) {
        return SectionIndexerHelper.getSectionForPosition(series, sections, i);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Call this after the list contents change. A fresh map is made so keys from the old contents
     * do not linger.
     */
    @Override
    public void updateSectionIndexes() {
        // Re-initialize
        alphaIndexer = new HashMap<String, Integer>();

        // Fill in the indexer
        sections = SectionIndexerHelper.fillInSectionIndexer(series, alphaIndexer);
    }

    static class ViewHolder {
    	public ImageView imgArtwork;
    	public TextView lblName;
        public TextView lblTotalShows;

    	public View highlightView;
    }
}
