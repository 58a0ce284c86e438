/*
 * Binds a list of podcast series to recycled list rows showing artwork, name and an episode count,
 * and serves a fast-scroll section index over the same list. getView inflates a row only when no
 * recycled view is given, caches its child views in a ViewHolder stored as the row tag, asks for
 * artwork when it is not loaded yet, then fills the labels and highlight. The index lives in
 * alphaIndexer and sections, which only updateSectionIndexes builds; before that call sections is
 * empty, so getPositionForSection returns 0 for any non-negative section.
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
import com.ixrelin.retune.data.PodcastSeries;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class AdvancedPodcastSeriesAdapter extends ArrayAdapter<PodcastSeries> implements ISectionIndexerWithUpdate  {

	private Context context = null;
	private List<PodcastSeries> series = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	private HashMap<String, Integer> alphaIndexer = null;
	private String[] sections = new String[0];
	
	public AdvancedPodcastSeriesAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<PodcastSeries> series) {
		super(context, 0, series);
		
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.series = series;
		this.listView = listView;
	}
	
	/**
	 * A recycled row already carries its ViewHolder tag, so only new rows pay for inflation and
	 * the findViewById lookups.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
            
        if ( rowView == null )
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.advanced_podcast_series_row, null);
            
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);  
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.lblTotalShows = (TextView) rowView.findViewById(R.id.lblTotalShows);
            
            rowView.setTag(viewHolder);
        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        PodcastSeries singleSeries = series.get(position);
        
        // Any state other than LOADED starts a load sized by the large list artwork dimension; the
        // image view is still set below from getAlbumArtwork whatever the load state is.
        if ( singleSeries.isAlbumArtworkLoaded(listView) != LoadState.LOADED )
        {
        	int maxSize = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
            singleSeries.loadAlbumArtwork(position, maxSize, R.id.albumIcon, listView);
        }
        
    	holder.imgArtwork.setImageBitmap(singleSeries.getAlbumArtwork(listView));  
			
        holder.lblName.setText(singleSeries.getName());
       
        // The null check lets a row layout leave out the episode count label.
        if ( holder.lblTotalShows != null )
        {
        	String desc = singleSeries.getTotalShows() + " episode";
            // Counts of 0 and 1 use the singular string and anything larger the plural, e.g. 1
            // gives episode_lower and 5 gives episodes_lower, each formatted with the count.
            if ( singleSeries.getTotalShows() <= 1 )
        		desc = String.format( context.getString(R.string.episode_lower), singleSeries.getTotalShows());
            else 
        		desc = String.format( context.getString(R.string.episodes_lower), singleSeries.getTotalShows());
        		
            holder.lblTotalShows.setText(desc);	
        }
        
        // Runs on every bind, so a recycled row drops the highlight of the item it showed before.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
			
        return rowView;

    }
	
	@Override
	public int getPositionForSection(int section) {
		// An index past the last section gives position 0; otherwise the section's string is
		// looked up, e.g. with sections {"A","B"} section 1 returns the position stored for "B"
		// and section 5 returns 0.
		return section > sections.length-1 ? 0 : alphaIndexer.get(sections[section]);
	}


	@Override
	public int getSectionForPosition(int position) {
		return SectionIndexerHelper.getSectionForPosition(series, sections, position);
	}


	@Override
	public Object[] getSections() {
        return sections;     
	}

	
	/**
	 * Row child views cached once per inflated row so binding skips repeated lookups.
	 */
	static class ViewHolder
    {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblTotalShows;
        public View highlightView;
    }

	/**
	 * Call after the list changes and before index queries; a fresh map is built so entries for
	 * removed sections do not linger.
	 */
	@Override
	public void updateSectionIndexes() {
		alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(series, alphaIndexer);
	}

}
