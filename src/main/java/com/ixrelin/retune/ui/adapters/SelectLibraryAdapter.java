/*
 * Binds Library entries to list rows, inflating select_library_row only when no recycled view is
 * offered and caching its child views in a ViewHolder stored as the row's tag. Each bind sets the
 * library name and stores the Library in the drop-down button's tag. A choice in the drop-down
 * goes to the owning list view through IListViewWithDropDowns, with the Library read back from
 * that tag. The final row is treated differently: it shows the addItem image and hides the
 * drop-down.
 */
package com.ixrelin.retune.ui.adapters;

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
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SelectLibraryAdapter extends ArrayAdapter<Library> {

	private Context context = null;
	/**
	 * The same list handed to the base ArrayAdapter; getView indexes it by position, so it must
	 * hold every row the base class counts.
	 */
	private List<Library> libraries = null;
	/**
	 * Must implement IListViewWithDropDowns, because the drop-down listener casts it on every
	 * selection and would throw otherwise.
	 */
	private AbsListView listView = null;

	/**
	 * Main constructor
	 * 
	 * @param context
	 * @param listView
	 * @param libraries
	 *            Libraries that correspond to each row
	 */
	public SelectLibraryAdapter(Context context, AbsListView listView,
			List<Library> libraries) {
		super(context, 0, libraries);
		this.context = context;
		this.libraries = libraries;
		this.listView = listView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// cached row views
		final ViewHolder viewHolder;

		// Load xml or get cached version
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.select_library_row, null);
			viewHolder = new ViewHolder();
			viewHolder.imgArtwork = (ImageView) convertView
					.findViewById(R.id.addItem);
			viewHolder.lblLibraryName = (TextView) convertView
					.findViewById(R.id.lblLibraryName);
			viewHolder.dropDownButton = (ImageWithDropDown) convertView
					.findViewById(R.id.removeSpinner);
			// Ensure that the drop down button does not take focus from the
			// rest of the view
			viewHolder.dropDownButton.setFocusable(false);

			ListViewItemDropDownHelper
					.setUpDropDownForListView(viewHolder.dropDownButton);
			// forward the selected option to the list view
			viewHolder.dropDownButton
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View spinnerView, int newPosition, long id) {
							IListViewWithDropDowns actionListView = (IListViewWithDropDowns) listView;
							// The Library is read from the tag at click time rather than captured,
							// because a recycled row is rebound to another Library and getView
							// rewrites the tag on every bind.
							Library item = (Library) viewHolder.dropDownButton
									.getTag();
							// Only position REMOVE (0) of select_library_drop_down is forwarded;
							// any other position falls to the default and does nothing.
							switch (newPosition)
							// which item was selected
							{
							case SelectLibraryRowAction.REMOVE: {
								actionListView
										.performDropDownSelected(item,
												SelectLibraryRowAction.REMOVE);
								break;
							}
							default:
								break;
							}
						}
					});

			// Create the content
			ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
					.createFromResource(context,
							R.array.select_library_drop_down,
							android.R.layout.simple_spinner_item);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			viewHolder.dropDownButton.setAdapter(spinnerAdapter);

			// cache the row views
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Library item = libraries.get(position);

		viewHolder.lblLibraryName.setText(item.getLibraryName());
		viewHolder.dropDownButton.setTag(item);

		// The last position is special: with 5 libraries, index 4 shows the addItem image and
		// hides the drop-down (INVISIBLE keeps its space), and with a single library that only row
		// gets this treatment. Both branches set both views so a recycled row never keeps the
		// other case's visibility.
		if (position == libraries.size() - 1) {
			viewHolder.imgArtwork.setVisibility(View.VISIBLE);
			viewHolder.dropDownButton.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.imgArtwork.setVisibility(View.INVISIBLE);
			viewHolder.dropDownButton.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Basically a struct used for caching all our items
	 * 
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblLibraryName;
		public ImageWithDropDown dropDownButton;
	}
}
