/*
 * Builds list rows for up-next songs, each showing artwork, name, artist and album text, a
 * selection highlight, a header and two drop-down menus. getView inflates a row only when none is
 * recycled, then reads the holder back from the row's tag. It binds the song at that index and
 * tags both drop-downs with it. The menu listeners are attached once in initializeRow and read the
 * song from those tags when clicked, so a recycled row acts on whatever song it last showed. Menu
 * choices are forwarded to the list view, which must implement IListViewWithDropDowns.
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
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.UpNextSong;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.UpNextClearMode;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

/**
 * An array adapter to display up next songs.
 * 
 */
public class SimpleUpNextSongAdapter extends LibraryNamedObjectWithHeadersAdapter<UpNextSong> {
	
	/**
	 * Same list that is passed to the superclass, so getView's index reads the item the base
	 * adapter counts.
	 */
	protected List<UpNextSong> songs = null;
	
	public SimpleUpNextSongAdapter(Context context, ItemsDisplayer songsDisplayer, AbsListView listView, List<UpNextSong> songs)
	{	
		super(context, songsDisplayer, listView, songs);
		this.songs = songs;
	}
	
	/**
	 * Gets the amount to add to the selected items index for the album artwork task.
	 * 
	 * @return The amount to add to the selected items index for the album artwork task.
	 */
	protected int getAlbumArtwokOffsetPosition()
	{
		// Added to the row index to give the position passed to the artwork load, so row 3 loads
		// as position 4; subclasses can override it.
		return 1;
	}
	
    @Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View row = convertView;
		SimpleUpNextSongAdapter.ViewHolder holder = null;
		
		// A recycled row keeps its holder and listeners, so inflation and one-time setup happen
		// only for new rows.
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.simple_up_next_song_row, null);
			holder = new ViewHolder(); 
			// Listener and menu setup runs once per inflated row, not on every rebind.
			initializeRow(row, holder);
		}
		
		// The same path serves both new and recycled rows, so the holder must already be attached
		// to the row as its tag.
		holder = (SimpleUpNextSongAdapter.ViewHolder)row.getTag();
		
		setUpRow(index, holder);
		
		UpNextSong song = songs.get(index);
		
		// set the value of the drop downs that will hold the song info
		holder.spinner.setTag(song);
		// The tags must be rewritten on every bind, because the click listeners look up the song
		// from them at click time rather than capturing it.
		holder.dropDownButton.setTag(song);
		
		// A load is started only when the artwork is not yet loaded, and whatever bitmap is
		// currently available is shown below either way.
		if(song.isAlbumArtworkLoaded(listView) != LoadState.LOADED)
		{
			int artworkSize = context.getResources().getInteger(R.integer.list_view_artwork_size);
			// With the default offset of 1, the row at index 0 requests artwork for position 1.
			song.loadAlbumArtwork(this.getAlbumArtwokOffsetPosition() + index, artworkSize, R.id.icon, listView);
		}
		
		holder.imgArtwork.setImageBitmap(song.getAlbumArtwork(listView));
		
		holder.lblName.setText(song.getName());
		
		// The row layout may have a single description label or separate artist and album labels,
		// and a null description label selects the second form.
		if(holder.lblDescripion != null)
		{
			holder.lblDescripion.setText(TextHelper.getSongInfoText(song.getArtistName(), song.getAlbumName()));
		}
		else
		{
			String artistName = song.getArtistName();
			
			// A missing artist or album name is shown as empty text rather than passed on as null.
			if(artistName == null)
				artistName= "";
			
			holder.lblArtistName.setText(artistName);
			
			String albumName = song.getAlbumName();
			
			if(albumName == null)
				albumName = "";
		
			holder.lblAlbumName.setText(albumName);	
		}


		holder.dropDownButton.setTag(song);
		
		// update the highlight color if this item is selected
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, index);
		
		return row;
	}
    
    

	@Override
	protected void fillInHolder(View row, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder) {
		
		// The base holder fields are filled first, then this subclass's fields.
		super.fillInHolder(row, normalHolder);
		SimpleUpNextSongAdapter.ViewHolder holder = (SimpleUpNextSongAdapter.ViewHolder)normalHolder;
		
		holder.imgArtwork = (ImageView)row.findViewById(R.id.icon);
		holder.lblName = (TextView)row.findViewById(R.id.lblName);
		holder.lblDescripion = (TextView)row.findViewById(R.id.lblDescripion);
		holder.lblArtistName = (TextView)row.findViewById(R.id.lblArtistName);
		holder.lblAlbumName = (TextView)row.findViewById(R.id.lblAlbumName);
		holder.highlightView = row.findViewById(R.id.highlightArea);
		holder.headerText = (TextView)row.findViewById(R.id.lblHeader);
		
		// spinner carries the header menu and dropDownButton the per-song menu, matching the two
		// arrays loaded in initializeRow.
		holder.spinner = (ImageWithDropDown)row.findViewById(R.id.spinner);
		holder.dropDownButton = (ImageWithDropDown)row.findViewById(R.id.playSpinner);
	}

	@Override
	protected void fillInHeader(UpNextSong item, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder, int index) {
		
		SimpleUpNextSongAdapter.ViewHolder holder = (SimpleUpNextSongAdapter.ViewHolder)normalHolder;
		
		holder.headerText.setText(this.getHeaderText(item));
	}

	@Override
	protected void initializeRow(View row, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder) {
		
		super.initializeRow(row, normalHolder);
		
		SimpleUpNextSongAdapter.ViewHolder holder = (SimpleUpNextSongAdapter.ViewHolder)normalHolder;
		
		// Keeps the button from taking focus away from the list row.
		holder.dropDownButton.setFocusable(false);
		
		// don't force over flow menu visibility
		ListViewItemDropDownHelper.setUpDropDownForListView(holder.dropDownButton);
		
		// Final copy so the anonymous listeners can reach the holder's views.
		final SimpleUpNextSongAdapter.ViewHolder viewHolder = holder;
		holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns)listView;
				UpNextSong song = (UpNextSong)viewHolder.dropDownButton.getTag();
				
				// Positions follow the up_next_song_spinner array: 0 plays the song next, 1
				// removes it, and any other position does nothing.
				switch(position)
				{
					case 0:
						dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT);
						break;
					case 1:
						dropDownListView.performDropDownSelected(song, ItemDropDownAction.REMOVE);
						break;
					default:
						break;
				}
			}
		});
		
		// Menu entries come from a string array resource, so their order must match the positions
		// handled above.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.up_next_song_spinner, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		holder.dropDownButton.setAdapter(adapter);
		
		// only show the drop down button when up next is available
		if(LibraryInformation.getInstance().hasUpNext())
			holder.dropDownButton.setVisibility(View.VISIBLE);
		else
			holder.dropDownButton.setVisibility(View.GONE);

		// don't force over flow menu visibility
		ListViewItemDropDownHelper.setUpDropDownForListView(holder.spinner);

		// setup the over flow menu
		holder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns)listView;
				UpNextSong currentSong = (UpNextSong)viewHolder.spinner.getTag();
				
				// Only the first entry of the header menu acts, clearing up next for the tagged
				// song.
				switch(position)
				{
				case 0:
					dropDownListView.performDropDownSelected(currentSong, ItemDropDownAction.CLEAR_UP_NEXT);
					break;
				default:
				
				}
			}
	
		});
		
		// The same local is reused for the header menu's entries.
		adapter = ArrayAdapter.createFromResource(context, R.array.up_next_header_song_spinner, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		holder.spinner.setAdapter(adapter);
		holder.spinner.setEnabled(true);
	}
	
	/**
	 * Fields are filled by fillInHolder from the inflated layout, so any view absent from the
	 * layout stays null.
	 */
	static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder
	{
		public TextView headerText;
		public View highlightView;
		public ImageView imgArtwork;
		public TextView lblName;
		public TextView lblArtistName;
		public TextView lblAlbumName;
		public TextView lblDescripion;
		public ImageWithDropDown spinner;
		public ImageWithDropDown dropDownButton;
	}
	
	@Override
	protected String getHeaderText(UpNextSong song) {
		// A song whose clear mode is UP_NEXT gets a null header text, which shows as an empty
		// header label, while other songs use their own header.
		return song.getClearMode().equals(UpNextClearMode.UP_NEXT) ? null : song.getHeader();
	}
}
