/*
 * Binds AudioBookAlbum items to rows of an AbsListView with large artwork, name, author, an
 * optional book count and a highlight. getView inflates a row only when no recycled view is given,
 * keeping its subviews in a ViewHolder on the row's tag, then fills the row for the given
 * position. updateSectionIndexes rebuilds the fast-scroll sections that the other indexer methods
 * read.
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
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class AdvancedAudioBookAlbumAdapter extends ArrayAdapter<AudioBookAlbum> implements ISectionIndexerWithUpdate {
	private Context context = null;
	private List<AudioBookAlbum> albums = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;

	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Empty until updateSectionIndexes runs, so getPositionForSection returns 0 for non-negative
	 * indexes before then.
	 */
	private String[] sections = new String[]{};

	public AdvancedAudioBookAlbumAdapter(Context context, ItemsDisplayer primaryMediaDisplayer, AbsListView listView, List<AudioBookAlbum> albums) {
		super(context, 0, albums);
		this.context = context;
		this.mediaDisplayer = primaryMediaDisplayer;
		this.albums = albums;
		this.listView = listView;
    }

	/**
	 * Caches the row's subviews so lookups run once per inflation; stored as the row view's tag.
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblName;
		public TextView lblAuthor;
		public View highlightView;
		public TextView lblTotalBooks;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.advanced_audiobook_album_row, null);
			// configure view holder
			final ViewHolder holder = new ViewHolder();
			holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
			holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
			holder.lblAuthor = (TextView) rowView.findViewById(R.id.lblAuthor);
			holder.highlightView = rowView.findViewById(R.id.highlightArea);
			// findViewById returns null when the layout lacks this id, which the count branch
			// below checks for.
			holder.lblTotalBooks = (TextView) rowView.findViewById(R.id.lblTotalItems);
			rowView.setTag(holder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		final AudioBookAlbum album = this.albums.get(position);
		// Artwork not yet LOADED is requested at the large list size, before the bitmap is read
		// for display.
		if(album.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED){
			final int size = this.context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			album.loadAlbumArtwork(position, size, R.id.albumIcon, this.listView);
		}

		holder.imgArtwork.setImageBitmap(album.getAlbumArtwork(this.listView));
		holder.lblName.setText(album.getName());
		holder.lblAuthor.setText(album.getAuthor());

		// Rows whose layout has no count label simply skip the count.
		if(holder.lblTotalBooks != null){
			String info = album.getTotalBooks() + " book";
			// Counts of 0 and 1 use the singular format and anything above uses the plural, so 3
			// is formatted with books_lower.
			if(album.getTotalBooks() <= 1){
				info = String.format(this.context.getString(R.string.book_lower), album.getTotalBooks());
			}
			else{
				info = String.format(this.context.getString(R.string.books_lower), album.getTotalBooks());
			}
			holder.lblTotalBooks.setText(info);
		}
		
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		return rowView;
    }

	@Override
	public int getPositionForSection(int i) {
		// Past the last section this returns 0; otherwise it returns the position stored for that
		// label, for example 7 when sections[1] maps to 7.
		return i > sections.length -1 ? 0 : alphaIndexer.get(sections[i]);
	}

	@Override
	public int getSectionForPosition(int i) {
		return SectionIndexerHelper.getSectionForPosition(albums, sections, i);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void updateSectionIndexes() {
		alphaIndexer = new HashMap<String, Integer>();
		// The map must be new before fillInSectionIndexer fills it and returns the labels stored
		// in sections.
		sections = SectionIndexerHelper.fillInSectionIndexer(albums, alphaIndexer);
	}
}
