/*
 * Shows playlists as rows with a type icon, a name and a play drop-down. Each new row is inflated
 * once along with its holder and drop-down listener. Each bind then picks the icon, hides the
 * drop-down for folders, and re-tags the drop-down with the current playlist so the listener acts
 * on that row's playlist. Chosen actions go to the list view, which must implement
 * IListViewWithDropDowns.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SimplePlaylistAdapter extends ArrayAdapter<Playlist> {
	private Context context = null;
	private ItemsDisplayer mediaDisplayer = null;
	private List<Playlist> playlists = null;
	private AbsListView listView = null;
	
	public SimplePlaylistAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Playlist> playlists) {
		super(context, 0, playlists);
		this.mediaDisplayer = mediaDisplayer;
		this.context = context;
		this.playlists = playlists;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
			// get a new view and set up the tag if the convert view is null
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_playlist_row, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
			viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
			// The drop-down is the view with id playSpinner in simple_playlist_row.
			viewHolder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
			
			final ViewHolder holder = viewHolder;
			
			// prevent the button from gaining focus
			holder.dropDownButton.setFocusable(false);
			
			// set up the drop down image button
			ListViewItemDropDownHelper.setUpDropDownForListView(holder.dropDownButton);
			
			
			holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View adapter_row_view, int position, long id) {
					
					// The field listView is cast only when a menu item is clicked, so the list
					// view passed to the constructor must implement IListViewWithDropDowns.
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					
					Playlist playlist = (Playlist) holder.dropDownButton.getTag();
					
					// Positions 0 to 3 map to play all, shuffle, play next and add to up next; any
					// other position does nothing.
					switch(position) {
					case 0:
						dropDownListView.performDropDownSelected(playlist, ItemDropDownAction.PLAY_ALL);
						break;
					case 1:
						dropDownListView.performDropDownSelected(playlist, ItemDropDownAction.SHUFFLE);
						break;
					case 2:
						dropDownListView.performDropDownSelected(playlist, ItemDropDownAction.PLAY_NEXT);
						break;
					case 3:
						dropDownListView.performDropDownSelected(playlist, ItemDropDownAction.ADD_TO_UP_NEXT);
						break;
					}
				}
			});
			
			ArrayAdapter<CharSequence> adapter;
			// The menu array is chosen once, when the row is created, by whether the library has
			// an up-next queue, so a recycled row keeps the menu it was built with. The same
			// position switch above handles both arrays, so their entry order must match it.
			if (LibraryInformation.getInstance().hasUpNext()) {
				adapter = ArrayAdapter.createFromResource(context,
						R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
			} else {
				adapter = ArrayAdapter.createFromResource(context,
						R.array.play_list_spinner, android.R.layout.simple_spinner_item);
			}
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			holder.dropDownButton.setAdapter(adapter);
			
			rowView.setTag(holder);
		}
		
		// fill in tag information
		ViewHolder holder = (ViewHolder) rowView.getTag();
		Playlist playlist = playlists.get(position);
		// The checks run in order and the first match wins, so a smart playlist gets the gear even
		// if a later check would also match, and a playlist matching none of them gets the note.
		// Each themed drawable is cast to BitmapDrawable, so these attributes must resolve to
		// bitmaps.
		if (playlist.isSmartPlaylist()) {
			holder.imgArtwork.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.gear)).getBitmap());
		} else if (playlist.isFolder()) {
			holder.imgArtwork.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.folder)).getBitmap());
		} else if (playlist.getSpecialPlaylistType() == PlaylistSpecialType.GENIUS) {
			holder.imgArtwork.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.target)).getBitmap());
		} else if (playlist.getSpecialPlaylistType() == PlaylistSpecialType.ITUNES_DJ) {
			holder.imgArtwork.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.headphones)).getBitmap());
		}
		else {
			holder.imgArtwork.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.note)).getBitmap());
		}
		
		// Folders get no menu. Visibility is set in both branches because a recycled row carries
		// the state of the playlist it showed before.
		if (playlist.isFolder()) {
			holder.dropDownButton.setVisibility(View.GONE);
		} else {
			holder.dropDownButton.setVisibility(View.VISIBLE);
		}
		
		holder.lblName.setText(playlist.getName());
		
		// The tag is reset on each bind since the listener, created once per row, reads the
		// playlist from it at click time.
		holder.dropDownButton.setTag(playlist);
		
		// The displayer's highlight for this position is applied on every bind, so a recycled row
		// takes on the highlight for its new position.
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
		
		return rowView;
	}
	
	/**
	 * Caches the row's child views so that binding skips repeated findViewById lookups; it is
	 * stored as the row tag.
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblName;
		public ImageWithDropDown dropDownButton;
		public View highlightView;
	}
}
