package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.Song;

import java.util.List;

/**
 * Sorted song adapter whose only change is the header text, taken from each song's album name.
 */
public class SimpleAlbumSongAdapter extends SortedSongAdapter {

	/**
	 * Main constructor
	 * 
	 * @param context
	 * @param listView
	 * @param songs
	 *            Array of songs that correspond to each row
	 */
	public SimpleAlbumSongAdapter(Context context,
			ItemsDisplayer mediaDisplayer, AbsListView listView,
			List<Song> songs) {
		super(context, mediaDisplayer, listView, songs);
	}

	@Override
	protected String getHeaderText(Song song) {
		return song.getAlbumName();
	}
}
