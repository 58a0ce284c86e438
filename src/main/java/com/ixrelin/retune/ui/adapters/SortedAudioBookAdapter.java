/*
 * Builds list rows for audiobooks grouped under headers. Each row shows the book name and a
 * playing indicator when the book is the player session's current item. A header shows the book's
 * album artwork and a book count. The constructor casts the list view to ListView to remove
 * dividers, so only a ListView can be passed.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.AudioBook;
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.List;

public class SortedAudioBookAdapter extends LibraryNamedObjectWithHeadersAdapter<AudioBook> {
	
	/**
	 * Same list handed to the superclass and indexed directly in getView.
	 */
	protected List<AudioBook> books = null;
	
	public SortedAudioBookAdapter(Context context, ItemsDisplayer booksDisplayer, AbsListView listView, List<AudioBook> books){
		super(context, booksDisplayer, listView, books);
		// The cast that follows requires the list view to be a ListView.
		this.books = books;
		
		((ListView)listView).setDividerHeight(0);
	}

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View row = convertView;
        SortedAudioBookAdapter.ViewHolder holder = null;

        // Inflation and initializeRow run only when there is no recycled row to reuse.
        if(row == null)
        {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sorted_audio_book_row, null);
            holder = new ViewHolder(); 
            initializeRow(row, holder);
        }

        // New and recycled rows both obtain their holder from the row's tag.
        holder = (SortedAudioBookAdapter.ViewHolder)row.getTag();
        
        setUpRow(index, holder);
      
        AudioBook book = books.get(index);
        
        holder.lblName.setText(book.getName());
        
        // show the playing indicator only for the current item
        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
        
        // Visibility is set on every bind, so a recycled row never keeps the indicator of a book
        // it showed earlier.
        if(session.isCurrentItem(book))
        {
        	holder.indicator.setVisibility(View.VISIBLE);
	        
	        // Any player state other than PLAYING, including paused, shows the indicator in its
	        // not-playing form.
	        if(session.getPlayerStatus() == PlayerState.PLAYING)
	        	holder.indicator.setPlaying(true);
	        else
	        	holder.indicator.setPlaying(false);
        }
        else
        {
        	holder.indicator.setVisibility(View.GONE);
        }
        
        return row;
    }

	@Override
	protected void fillInHolder(View row, LibraryObjectWithHeadersAdapter.ViewHolder holderNormal) {
		super.fillInHolder(row, holderNormal);
		
		SortedAudioBookAdapter.ViewHolder holder = (SortedAudioBookAdapter.ViewHolder)holderNormal;
		
		holder.headerText = (TextView)row.findViewById(R.id.lblHeader);
		
		holder.lblName = (TextView)row.findViewById(R.id.lblName);
		holder.indicator = (PlayingIndicator)row.findViewById(R.id.indicator);

		holder.albumView = (ImageView)row.findViewById(R.id.albumIcon);
		
		holder.headerInfo = (TextView)row.findViewById(R.id.lblHeaderInfo);
	}
	
	@Override
	protected void fillInHeader(AudioBook item, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder, int index) {
		
		SortedAudioBookAdapter.ViewHolder holder = (SortedAudioBookAdapter.ViewHolder)normalHolder;
		holder.headerText.setText(this.getHeaderText(item));
		
		// Header artwork and count are filled only when the layout contains the album icon.
		if(holder.albumView != null)
		{
			AudioBookAlbum album = item.getAudioBookAlbum();
			
			if(album.isAlbumArtworkLoaded(listView) != LoadState.LOADED)
			{
				int artworkSize = context.getResources().getInteger(R.integer.list_view_artwork_size);
				// Unlike the up-next adapter, the raw index is passed as the load position, with
				// no offset.
				album.loadAlbumArtwork(index, artworkSize, R.id.albumIcon, listView);
			}
			
			holder.albumView.setImageBitmap(album.getAlbumArtwork(listView));
			
			// This initial text is always replaced by one of the formatted strings below.
			String message = album.getTotalBooks() + " book";
			
			// Counts of 0 or 1 use the singular string and larger counts the plural one, so 3
			// formats the plural string with 3.
			if(album.getTotalBooks() <= 1)
				message = String.format(context.getString(R.string.book_lower), album.getTotalBooks());
			else
				message = String.format(context.getString(R.string.books_lower), album.getTotalBooks());
			
			holder.headerInfo.setText(message);
		}
	}
	
	@Override
	protected void initializeRow(View row, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
		// Adds nothing to the base setup, so rows have no listeners of their own.
		super.initializeRow(row, holder);
	}

	/**
	 * Fields are filled by fillInHolder, and albumView and headerInfo are null when the layout
	 * lacks them.
	 */
	static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder
	{
		public TextView headerText;
		public TextView lblName;
		public PlayingIndicator indicator;
		public ImageView albumView;
		public TextView headerInfo;
	}

}
