/*
 * Lists the play queue's songs as rows under a header, on top of
 * LibraryNamedObjectWithHeadersAdapter. A new row is inflated, and initializeRow wires two
 * drop-downs and stores the holder as the row tag. Each bind then sets the song name, the
 * secondary text, the playing indicator and the highlight, and re-tags both drop-downs with the
 * song so their listeners act on the song the row shows at that moment. The header reports how
 * many songs the adapter holds. Drop-down choices go to the list view, which must implement
 * IListViewWithDropDowns.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SimplePlayQueueSongAdapter extends LibraryNamedObjectWithHeadersAdapter<Song> {
	
	protected List<Song> songs = null;
	
	protected String formatHeaderTitle = "";
	
	public SimplePlayQueueSongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Song> songs) {
		super(context, mediaDisplayer, listView, songs);
		this.songs = songs;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
			// get a new view and set up the tag if the convert view is null
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			rowView = inflater.inflate(R.layout.simple_play_queue_song_row, null);
			ViewHolder viewHolder = new ViewHolder();
			// The holder is a new instance of this class's ViewHolder because initializeRow,
			// fillInHolder and fillInHeader all cast to that subclass.
			initializeRow(rowView, viewHolder);
		}
		
		Song song = songs.get(position);
		
		// fill in tag information
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		setUpRow(position, holder);
		
		holder.lblSongName.setText(song.getName());
		
		// Tags are reset on every bind because the listeners are created once per row and read the
		// song from the tag at click time instead of capturing it.
		holder.spinner.setTag(song);
		holder.headerSpinner.setTag(song);
		
		// A layout with a combined info label gets one formatted line. Otherwise artist and album
		// go into separate labels, and a null name is shown as empty text.
		if (holder.lblSongInfo != null) {
			holder.lblSongInfo.setText(TextHelper.getSongInfoText(song.getArtistName(), song.getAlbumName()));
		} else {
			
			String artistName = song.getArtistName();
			if (artistName == null) {
				artistName = "";
			}
			
			holder.lblArtistName.setText(artistName);
			
			String albumName = song.getAlbumName();
			if (albumName == null) {
				albumName = "";
			}
			
			holder.lblAlbumName.setText(albumName);
		}
		
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
		// Visibility is set in both branches so a recycled row cannot keep the indicator from the
		// song it showed before.
		if (playerSession.isCurrentItem(song)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}
		
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
		
		return rowView;
	}
	
	@Override
	protected void initializeRow(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder) {
		super.initializeRow(rowView, normalHolder);
		
		
		final ViewHolder holder = (ViewHolder) normalHolder;
		
		// prevent the spinners from gaining focus
		holder.spinner.setFocusable(false);
		holder.headerSpinner.setFocusable(false);
		
		// set up the item spinner
		ListViewItemDropDownHelper.setUpDropDownForListView(holder.spinner);
		
		holder.spinner.setVisibility(View.VISIBLE);
		
		holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View adapter_row_view, int position, long id) {
				
				// The inherited listView is cast when the item is clicked, so it must implement
				// IListViewWithDropDowns.
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				
				Song song = (Song) holder.spinner.getTag();
				
				// Only menu position 0 has an action, which rates the tagged song; any other
				// position is ignored.
				switch(position) {
				case 0:
					dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
					break;
				}
			}
		});
		
		// Menu entries come from old_song_spinner, and their order must line up with the positions
		// handled in the listener above.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.old_song_spinner, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		holder.spinner.setAdapter(adapter);
		
		// set up the header spinner
		ListViewItemDropDownHelper.setUpDropDownForListView(holder.headerSpinner);
		
		holder.headerSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View adapter_row_view, int position, long id) {
				
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				
				Song song = (Song) holder.headerSpinner.getTag();
				
				// Position 0 of the header menu clears the play queue; the tagged song is passed
				// along as the row's item.
				switch(position) {
				case 0:
					dropDownListView.performDropDownSelected(song, ItemDropDownAction.CLEAR_PLAY_QUEUE);
					break;
				}
			}
		});
		
		adapter = ArrayAdapter.createFromResource(context, R.array.play_queue_header_song_spinner,
				android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		holder.headerSpinner.setAdapter(adapter);
		holder.headerSpinner.setEnabled(true);
		
		// The holder is stored as the tag only here, so the getTag cast in getView depends on
		// initializeRow running for each new row.
		rowView.setTag(holder);
	}
	
	@Override
	protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder) {
		super.fillInHolder(rowView, normalHolder);
		
		ViewHolder holder = (ViewHolder) normalHolder;
		
		// lblSongInfo, lblArtistName and lblAlbumName are all looked up, and getView picks its
		// branch by whether lblSongInfo is null.
		holder.lblSongName = (TextView) rowView.findViewById(R.id.lblSongName);
		holder.lblSongInfo = (TextView) rowView.findViewById(R.id.lblSongInfo);
		holder.lblArtistName = (TextView) rowView.findViewById(R.id.lblArtistName);
		holder.lblAlbumName = (TextView) rowView.findViewById(R.id.lblAlbumName);
		holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
		holder.highlightView = rowView.findViewById(R.id.highlightArea);
		holder.headerText = (TextView) rowView.findViewById(R.id.lblHeader);
		holder.spinner = (ImageWithDropDown) rowView.findViewById(R.id.content_spinner);
		// The item drop-down is the view with id content_spinner, while the header drop-down is
		// the view with id spinner.
		holder.headerSpinner = (ImageWithDropDown) rowView.findViewById(R.id.spinner);
	}

	@Override
	protected void fillInHeader(Song item, LibraryObjectWithHeadersAdapter.ViewHolder holder, int position) {
		
		ViewHolder myHolder = (ViewHolder) holder;
		
		// The header text depends only on the adapter's count, so the item and position passed in
		// do not change it.
		myHolder.headerText.setText(getHeaderText(item));
	}

	@Override
	protected String getHeaderText(Song tag) {
		
		String text = null;
		
		// A count of 0 or 1 uses the singular format and any larger count the plural, with the
		// count filled in both times; for 5 queued songs, songs_lower is formatted with 5.
		if (getCount() <= 1) {
			text = String.format(context.getString(R.string.song_lower), getCount());
		} else {
			text = String.format(context.getString(R.string.songs_lower), getCount());
		}
		return text;
	}
	
	static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
		public TextView lblSongName;
		public TextView lblSongInfo;
		public TextView lblArtistName;
		public TextView lblAlbumName;
		public TextView headerText;
		public ImageWithDropDown spinner;
		public ImageWithDropDown headerSpinner;
		private PlayingIndicator indicator;
		public View highlightView;
	}
}
