/*
 * Binds Album items to rows of an AbsListView, showing artwork, name, artist, info text, a
 * highlight and a play drop-down in each row. getView builds and wires a row only when no recycled
 * view is passed, keeps its subviews in a ViewHolder on the row's tag, and then fills it from the
 * album at the given position. The drop-down's menu and listener are chosen once per built row
 * from the LibraryInformation capabilities, and the listener passes the chosen action and the
 * row's current album to the list view. updateSectionIndexes rebuilds the fast-scroll sections
 * that the other indexer methods read.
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

public class AdvancedAlbumAdapter extends ArrayAdapter<Album> implements ISectionIndexerWithUpdate {
	private Context context = null;
	private List<Album> albums = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;

	/**
	 * Maps each section label to the list position returned for it; stays null until
	 * updateSectionIndexes first runs.
	 */
	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Starts empty, so getPositionForSection returns 0 for any non-negative index before the first
	 * update and never reads the null map.
	 */
	private String[] sections = new String[]{};

	public AdvancedAlbumAdapter(Context context, ItemsDisplayer primaryMediaDisplayer, AbsListView listView, List<Album> albums) {
		// Resource id 0 is passed because getView inflates its own layout; the same list goes to
		// ArrayAdapter and to the albums field, so the item count and the positions read here come
		// from one list.
		super(context, 0, albums);
		this.context = context;
		this.mediaDisplayer = primaryMediaDisplayer;
		this.albums = albums;
		this.listView = listView;
    }

	/**
	 * Caches a row's subviews so findViewById runs once per inflated row instead of on every bind;
	 * it is stored as the row view's tag.
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblAlbumName;
		public TextView lblArtistName;
		public TextView lblAlbumInfo;
		public ImageWithDropDown dropDownButton;
		public View highlightView;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		View rowView = convertView;
		// Only a new row is built and wired here; a recycled row keeps its holder, listener and
		// menu adapter, and only its data is refilled below.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.advanced_album_row, null);
			// configure view holder
			final ViewHolder holder = new ViewHolder();
			holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
			holder.lblAlbumName = (TextView) rowView.findViewById(R.id.lblAlbumName);
			holder.lblArtistName = (TextView) rowView.findViewById(R.id.lblArtistName);
			holder.lblAlbumInfo = (TextView) rowView.findViewById(R.id.lblAlbumInfo);
			holder.highlightView = rowView.findViewById(R.id.highlightArea);
			holder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
			// A focusable child inside a list row would take focus from the row, so this keeps the
			// row itself clickable.
			holder.dropDownButton.setFocusable(false);
			ListViewItemDropDownHelper.setUpDropDownForListView(holder.dropDownButton);

			// if this build has play next, update the spinner
			ArrayAdapter<CharSequence> adapter;
			// The choice is made once per inflated row, so rows built before a capability change
			// keep the menu they were built with.
			if(LibraryInformation.getInstance().hasUpNext()){
				adapter = setupUpNextSpinner(holder);
			}
			else{
				adapter = setupOldSpinner(holder);
			}

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.dropDownButton.setAdapter(adapter);



			rowView.setTag(holder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		final Album album = this.albums.get(position);
		// Any state other than LOADED starts a load with the row position, the artwork size and
		// the icon view id, before the bitmap is read below.
		if(album.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED){
			final int size = this.context.getResources().getInteger(R.integer.list_view_artwork_size);
			album.loadAlbumArtwork(position, size, R.id.albumIcon, this.listView);
		}

		holder.imgArtwork.setImageBitmap(album.getAlbumArtwork(this.listView));
		holder.lblAlbumName.setText(album.getName());
		holder.lblArtistName.setText(album.getArtistName());
		holder.lblAlbumInfo.setText(album.getInfo());
		// The drop-down listener reads the album from this tag at click time, so it must be reset
		// on every bind; otherwise a recycled row would act on the album it showed before.
		holder.dropDownButton.setTag(album);
		
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		return rowView;
    }

	/**
	 * Wires menu positions 0 to 3 to play all, shuffle, play next and add to up next; any other
	 * position does nothing. getView then sets the drop-down layout on the returned adapter.
	 */
	protected ArrayAdapter<CharSequence> setupUpNextSpinner(final ViewHolder holder) {
		ArrayAdapter<CharSequence> adapter;
		holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The list view given to the constructor must implement IListViewWithDropDowns, or
				// this cast fails on the first selection.
				IListViewWithDropDowns listView = (IListViewWithDropDowns) AdvancedAlbumAdapter.this.listView;
				Album album = (Album) holder.dropDownButton.getTag();

				// map the chosen entry to the list view's drop-down action code
				switch(position){
					case 0:
						listView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
						break;
					case 1:
						listView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
						break;
					case 2:
						listView.performDropDownSelected(album, ItemDropDownAction.PLAY_NEXT);
						break;
					case 3:
						listView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_UP_NEXT);
						break;
				}
			}
		});

		adapter = ArrayAdapter.createFromResource(context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
		return adapter;
	}

	/**
	 * Wires positions 0 to 2 to play all, shuffle and add to play queue; the listener is the same
	 * whichever string array is chosen below.
	 */
	protected ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder holder) {
		holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				IListViewWithDropDowns listView = (IListViewWithDropDowns) AdvancedAlbumAdapter.this.listView;
				Album album = (Album) holder.dropDownButton.getTag();

				// map the chosen entry to the list view's drop-down action code
				switch(position){
					case 0:
						listView.performDropDownSelected(album, ItemDropDownAction.PLAY_ALL);
						break;
					case 1:
						listView.performDropDownSelected(album, ItemDropDownAction.SHUFFLE);
						break;
					case 2:
						listView.performDropDownSelected(album, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
						break;
				}
			}
		});

		ArrayAdapter<CharSequence> adapter;
		// Only the menu text depends on whether the play queue is editable.
		if(LibraryInformation.getInstance().hasEditablePlayQueue()){
			adapter = ArrayAdapter.createFromResource(context,
					R.array.old_album_song_spinner_with_queue, android.R.layout.simple_spinner_item);
		}
		else{
			adapter = ArrayAdapter.createFromResource(context,
					R.array.play_list_spinner, android.R.layout.simple_spinner_item);
		}
		return adapter;
	}

	@Override
	public int getPositionForSection(int i) {
		// With sections {A, B} and the map A to 0, B to 5, i = 1 returns 5 and i = 2 returns 0
		// because 2 is above the last index.
		return i > sections.length -1 ? 0 : alphaIndexer.get(sections[i]);
	}

	@Override
	public int getSectionForPosition(int i) {
		return SectionIndexerHelper.getSectionForPosition(albums, sections, i, true);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void updateSectionIndexes() {
		alphaIndexer = new HashMap<String, Integer>();
		// The new map is created first because fillInSectionIndexer fills it while returning the
		// labels, and both fields are replaced together for the next reads.
		sections = SectionIndexerHelper.fillInSectionIndexer(albums, alphaIndexer, true);
	}
}
