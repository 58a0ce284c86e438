/*
 * Binds Course objects to grid cells with centred artwork, the course name, a formatted item count
 * and a highlight area, and acts as the section indexer for fast scrolling. getView builds and
 * caches a cell's child views only when there is no recycled view, then rebinds them on every
 * call. It picks the singular or plural count format from the number of classes. sections and
 * alphaIndexer are empty until updateSectionIndexes runs, so earlier section lookups return 0.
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
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleCourseGridAdapter extends ArrayAdapter<Course> implements ISectionIndexerWithUpdate
{
    private Context context = null;
    private List<Course> courses = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    
    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    public SimpleCourseGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Course> courses)
    {
        // Layout id 0 goes unused because getView inflates its own layout; the same list backs
        // both the superclass and courses.
        super(context, 0, courses);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.courses = courses;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // Inflation and holder setup happen only when no cell is offered for reuse.
        if (rowView == null)
        {
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflator.inflate(R.layout.simple_grid_no_drop_down_row, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            // center the item images for courses
            viewHolder.imgArtwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Course course = courses.get(position);
        
        // Artwork is requested only if not yet LOADED, yet the image is set in both cases from
        // what the course holds now.
        if (course.isAlbumArtworkLoaded(listView) != LoadState.LOADED)
        {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            course.loadAlbumArtwork(position, artworkSize, R.id.albumIcon, listView);
        }
        holder.imgArtwork.setImageBitmap(course.getAlbumArtwork(listView));
        holder.lblName.setText(course.getName());
        
        String string = course.getTotalClasses() + " items";
        // A count of 0 or 1 takes the item_lower format and anything larger takes items_lower; for
        // example 1 uses the first and 12 the second, each with the count filled in.
        if (course.getTotalClasses() <= 1)
            string = String.format(context.getString(R.string.item_lower), course.getTotalClasses());
        else
            string = String.format(context.getString(R.string.items_lower), course.getTotalClasses());
        
        holder.lblInfo.setText(string);
        
        // Reapplied each bind because recycled cells may keep an old highlight.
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
        // Numbers past the last section return 0; with four sections, section 4 gives 0.
        return (sectionNumber > sections.length-1) ? 0 : alphaIndexer.get(sections[sectionNumber]);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Calls the helper overload without the extra flag, as the fill in updateSectionIndexes
        // does.
        return SectionIndexerHelper.getSectionForPosition(courses, sections, position);
    }

    @Override
    public Object[] getSections()
    {
        return sections;
    }
    
    @Override
    public void updateSectionIndexes()
    {
        // A new map is created before refilling, so labels from a previous list are dropped.
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(courses, alphaIndexer);
    }
}
