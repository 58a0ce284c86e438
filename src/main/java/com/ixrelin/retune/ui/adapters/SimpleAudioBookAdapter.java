package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.AudioBook;

import java.util.List;

/**
 * Sorted audio book adapter whose only change is the header text, taken from each book's series
 * name.
 */
public class SimpleAudioBookAdapter extends SortedAudioBookAdapter {

	/**
	 * Main constructor
	 * 
	 * @param context
	 * @param listView
	 * @param books
	 *            Array of books that correspond to each row
	 */
	public SimpleAudioBookAdapter(Context context,
			ItemsDisplayer mediaDisplayer, AbsListView listView,
			List<AudioBook> books) {
		super(context, mediaDisplayer, listView, books);
	}

	@Override
	protected String getHeaderText(AudioBook book) {
		return book.getSeriesName();
	}
}
