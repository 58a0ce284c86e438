/*
 * Builds rows for courses showing artwork, name and an item count, with a per-position highlight.
 * It also acts as the section indexer for fast scrolling. updateSectionIndexes rebuilds the
 * section labels and a label-to-position map from the course list, and getPositionForSection reads
 * both. Because alphaIndexer starts null, updateSectionIndexes has to run before a section inside
 * the range is looked up.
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
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Array Adapter that allows you to display course name and artwork
 * Should be used in ListViews and GridViews
 *
 */
public class SimpleCourseAdapter extends ArrayAdapter<Course> implements ISectionIndexerWithUpdate
{
	private Context context = null;
	private List<Course> courses = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	/**
	 * Maps each section label to a list position; stays null until updateSectionIndexes runs.
	 */
	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Starts empty, so getSections and the range check in getPositionForSection work before the
	 * first update.
	 */
	private String[] sections = new String[]{};
	
    public SimpleCourseAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Course> values) {
        super(context, 0, values);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.courses = values;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// ViewHolder pattern for performance reasons
    	View rowView = convertView;
        if (rowView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_course_row, null);
            
            // Setup the holder
            ViewHolder holder = new ViewHolder();
            holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            holder.highlightView = rowView.findViewById(R.id.highlightArea);
        	holder.lblTotalItems = (TextView) rowView.findViewById(R.id.lblTotalItems);
            rowView.setTag(holder);
        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        Course course = courses.get(position);

        if (course.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			int size = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			course.loadAlbumArtwork(position, size, R.id.albumIcon, listView);
		}
        
        holder.imgArtwork.setImageBitmap(course.getAlbumArtwork(listView));
        
        holder.lblName.setText(course.getName()); 
        if (holder.lblTotalItems != null) {
        	// This starting value is always replaced by one of the two branches below.
        	String formatedString = course.getTotalClasses() + " items";
        	// Counts of 0 or 1 use the singular item_lower pattern and larger counts use
        	// items_lower; for example 1 is formatted with item_lower and 5 with items_lower.
        	if(course.getTotalClasses() <= 1) {
        		formatedString = String.format(context.getString(R.string.item_lower), course.getTotalClasses());
        	} else {
        		formatedString = String.format(context.getString(R.string.items_lower), course.getTotalClasses());
        	}
        	holder.lblTotalItems.setText(formatedString);
        }

        // Reapplied on every bind, so a recycled row takes the highlight for its new position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

        return rowView;
    }
    
    static class ViewHolder {
    	public ImageView imgArtwork;
    	public TextView lblName, lblTotalItems;
    	public View highlightView;
          
    }

	@Override
	public int getPositionForSection(int section) {
		// A section past the last label returns 0; for example, with 3 sections a request for
		// section 5 gives position 0. Otherwise the label's start position comes from
		// alphaIndexer.
		return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]).intValue();
	}

	@Override
	public int getSectionForPosition(int position) {
		return SectionIndexerHelper.getSectionForPosition(courses, sections, position);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
	@Override
	public void updateSectionIndexes() {
		// A fresh map on each rebuild, so labels from an earlier list contents do not linger.
		alphaIndexer = new HashMap<String, Integer>();
		sections = SectionIndexerHelper.fillInSectionIndexer(courses, alphaIndexer);
	}
}
