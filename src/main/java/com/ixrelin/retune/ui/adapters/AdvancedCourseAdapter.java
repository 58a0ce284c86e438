/*
 * Binds Course items to rows of an AbsListView with large artwork, a name, an optional item count
 * and a highlight. getView inflates a row only when it receives no recycled view, keeps the row's
 * subviews in a ViewHolder on its tag, and refills it for each position. updateSectionIndexes
 * rebuilds the fast-scroll sections that the other indexer methods answer from.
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

public class AdvancedCourseAdapter extends ArrayAdapter<Course> implements ISectionIndexerWithUpdate {
	private Context context = null;
	private List<Course> courses = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;

	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Stays empty until the first update, which makes getPositionForSection return 0 for
	 * non-negative indexes.
	 */
	private String[] sections = new String[]{};

	public AdvancedCourseAdapter(Context context, ItemsDisplayer primaryMediaDisplayer, AbsListView listView, List<Course> courses) {
		super(context, 0, courses);
		this.context = context;
		this.mediaDisplayer = primaryMediaDisplayer;
		this.courses = courses;
		this.listView = listView;
    }

	/**
	 * One row's cached subviews, kept on the row view's tag so later binds skip findViewById.
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblName;
		public View highlightView;
		public TextView lblTotalItems;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.advanced_course_row, null);
			// configure view holder
			final ViewHolder holder = new ViewHolder();
			holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
			holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
			holder.highlightView = rowView.findViewById(R.id.highlightArea);
			// May be null if the layout has no view with this id; the count branch below guards
			// against that.
			holder.lblTotalItems = (TextView) rowView.findViewById(R.id.lblTotalItems);
			rowView.setTag(holder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		final Course course = this.courses.get(position);
		// Artwork not yet LOADED is requested at the large list size for this position before the
		// current bitmap is set.
		if(course.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED){
			final int size = this.context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			course.loadAlbumArtwork(position, size, R.id.albumIcon, this.listView);
		}

		holder.imgArtwork.setImageBitmap(course.getAlbumArtwork(this.listView));
		holder.lblName.setText(course.getName());

		// The count is shown only where the layout provides the label.
		if(holder.lblTotalItems != null){
			String info = course.getTotalClasses() + " item";
			// Zero and one take the singular format and two or more the plural, so 4 classes go
			// through items_lower.
			if(course.getTotalClasses() <= 1){
				info = String.format(this.context.getString(R.string.item_lower), course.getTotalClasses());
			}
			else{
				info = String.format(this.context.getString(R.string.items_lower), course.getTotalClasses());
			}
			holder.lblTotalItems.setText(info);
		}
		
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		return rowView;
    }

	@Override
	public int getPositionForSection(int i) {
		// Indexes past the last section return 0; otherwise the label's stored position, such as 0
		// when sections[0] maps to 0.
		return i > sections.length -1 ? 0 : alphaIndexer.get(sections[i]);
	}

	@Override
	public int getSectionForPosition(int i) {
		return SectionIndexerHelper.getSectionForPosition(courses, sections, i);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void updateSectionIndexes() {
		alphaIndexer = new HashMap<String, Integer>();
		// fillInSectionIndexer fills the new map and returns the labels, replacing both index
		// fields together.
		sections = SectionIndexerHelper.fillInSectionIndexer(courses, alphaIndexer);
	}
}
