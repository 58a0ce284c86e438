/*
 * Binds Album entries to list rows and supplies an alphabetical section index for fast scrolling.
 * getView inflates simple_album_row only when no view is recycled, and it picks the drop-down's
 * labels and click handler once per inflated row from LibraryInformation's capabilities. On every
 * bind it sets the name, requests artwork when it is not LOADED, sets the image and updates the
 * highlight. Drop-down choices reach the owning list view as ItemDropDownAction values, with the
 * Album read from the button tag. updateSectionIndexes builds sections and alphaIndexer and must
 * run before getPositionForSection can look up a real section.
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
import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Album;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleAlbumAdapter extends ArrayAdapter<Album> implements
		ISectionIndexerWithUpdate {
	private Context context = null;
	private List<Album> albums = null;
	private ItemsDisplayer mediaDisplayer = null;
	/**
	 * Must implement IListViewWithDropDowns, since both spinner listeners cast it when a choice is
	 * made; it is also the key passed to the artwork state, load and get calls.
	 */
	private AbsListView listView = null;
	/**
	 * Maps each section label to its first row position; stays null until updateSectionIndexes
	 * runs.
	 */
	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Starts empty, so getSections returns no labels and getPositionForSection returns 0 for every
	 * section before the first update.
	 */
	private String[] sections = new String[0];

	/**
	 * Main constructor
	 * 
	 * @param context
	 * @param mediaDisplayer
	 * @param listView
	 * @param albums
	 *            Albums that correspond to each row
	 */
	public SimpleAlbumAdapter(Context context, ItemsDisplayer mediaDisplayer,
			AbsListView listView, List<Album> albums) {
		super(context, 0, albums);
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.albums = albums;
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
			convertView = inflater.inflate(R.layout.simple_album_row, null);
			viewHolder = new ViewHolder();
			viewHolder.imgArtwork = (ImageView) convertView
					.findViewById(R.id.albumIcon);
			viewHolder.lblAlbumName = (TextView) convertView
					.findViewById(R.id.lblAlbumName);
			viewHolder.highlightView = (View) convertView
					.findViewById(R.id.highlightArea);
			viewHolder.dropDownButton = (ImageWithDropDown) convertView
					.findViewById(R.id.playSpinner);
			// Ensure that the drop down button does not take focus from the
			// rest of the view
			viewHolder.dropDownButton.setFocusable(false);

			ListViewItemDropDownHelper
					.setUpDropDownForListView(viewHolder.dropDownButton);
			// pick the drop down options the library supports
			final ViewHolder holder = viewHolder;
			ArrayAdapter<CharSequence> spinnerAdapter;
			// Decided only when a row is inflated, so a recycled row keeps the spinner it was
			// built with even if the library's capabilities change later.
			if (LibraryInformation.getInstance().hasUpNext()) {
				spinnerAdapter = setupUpNextSpinner(holder);
			} else {
				spinnerAdapter = setupOldSpinner(holder);
			}
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			viewHolder.dropDownButton.setAdapter(spinnerAdapter);

			// cache the row views
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Album item = albums.get(position);

		// Start loading the artwork if it isn't loaded yet
		if (item.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			int albumArtworkSize = context.getResources().getInteger(
					R.integer.list_view_artwork_size);
			item.loadAlbumArtwork(position, albumArtworkSize, R.id.albumIcon,
					listView);
		}
		viewHolder.imgArtwork.setImageBitmap(item
				.getAlbumArtwork(this.listView));
		viewHolder.lblAlbumName.setText(item.getName());
		// Rebinding the tag lets the listener, attached once at inflation, act on the album now
		// shown in this recycled row.
		viewHolder.dropDownButton.setTag(item);
		ItemsDisplayerHighlightHelper.updateHighlightColor(
				viewHolder.highlightView, mediaDisplayer, position);

		return convertView;
	}

	/**
	 * Used when the library has Up Next. Positions 0 to 3 must match the order of entries in
	 * play_list_spinner_with_play_next, and any other position is ignored. It returns the adapter
	 * without a drop-down layout, which getView then sets.
	 */
	protected ArrayAdapter<CharSequence> setupUpNextSpinner(
			final ViewHolder holder) {
		ArrayAdapter<CharSequence> spinnerAdapter;
		holder.dropDownButton
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter,
							View spinnerView, int newPosition, long id) {
						IListViewWithDropDowns actionListView = (IListViewWithDropDowns) listView;
						Album album = (Album) holder.dropDownButton.getTag();
						switch (newPosition)
						// which item was selected
						{
						case 0: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
							break;
						}
						case 1: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
							break;
						}
						case 2: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.PLAY_NEXT);
							break;
						}
						case 3: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_UP_NEXT);
							break;
						}
						default:
							break;
						}
					}
				});

		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.play_list_spinner_with_play_next,
				android.R.layout.simple_spinner_item);
		return spinnerAdapter;
	}

	/**
	 * Fallback that handles three positions, with the third one queuing through ADD_TO_PLAY_QUEUE.
	 * The same listener is installed whichever label array is chosen below, so positions 0 to 2
	 * keep their meaning in either array.
	 */
	protected ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder holder) {
		ArrayAdapter<CharSequence> spinnerAdapter;
		holder.dropDownButton
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter,
							View spinnerView, int newPosition, long id) {
						IListViewWithDropDowns actionListView = (IListViewWithDropDowns) listView;
						Album album = (Album) holder.dropDownButton.getTag();
						switch (newPosition)
						// which item was selected
						{
						case 0: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
							break;
						}
						case 1: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
							break;
						}
						case 2: {
							actionListView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
							break;
						}
						default:
							break;
						}
					}
				});

		if (LibraryInformation.getInstance().hasEditablePlayQueue()) {
			spinnerAdapter = ArrayAdapter.createFromResource(context,
					R.array.old_album_song_spinner_with_queue,
					android.R.layout.simple_spinner_item);
		} else {
			spinnerAdapter = ArrayAdapter.createFromResource(context,
					R.array.play_list_spinner,
					android.R.layout.simple_spinner_item);
		}

		return spinnerAdapter;
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections out of range map to row 0: with 3 sections, section 5 gives 5 > 2 and returns
		// 0. Otherwise the row comes from alphaIndexer, which must already have been built by
		// updateSectionIndexes.
		return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Passes the same true flag used in updateSectionIndexes when the sections were built.
		return SectionIndexerHelper.getSectionForPosition(albums, sections,
				position, true);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void updateSectionIndexes() {
		// To create the alphabet scroll bar
		this.alphaIndexer = new HashMap<String, Integer>();
		// A new map is created on each update so labels from an older album list cannot linger.
		// The helper fills the map and returns the matching label array.
		sections = SectionIndexerHelper.fillInSectionIndexer(albums,
				alphaIndexer, true);
	}

	/**
	 * Basically a struct used for caching all our items
	 * 
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblAlbumName;
		public View highlightView;
		public ImageWithDropDown dropDownButton;
	}
}
