package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.UpNextSong;

import java.util.List;

/**
 * The simple up next history song adapter is an adapter that is used to display songs in the
 * Up Next History page
 */

public class SimpleUpNextHistorySongAdapter extends SimpleUpNextSongAdapter {

	public SimpleUpNextHistorySongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<UpNextSong> songs) {
		super(context, mediaDisplayer, listView, songs);
	}

	/**
	 * History rows keep the drop-down button's space but hide it, and always show the spinner.
	 */
	@Override
	protected void initializeRow(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder normalHolder) {
		super.initializeRow(rowView, normalHolder);
		SimpleUpNextSongAdapter.ViewHolder upNextHolder = (SimpleUpNextSongAdapter.ViewHolder) normalHolder;
		upNextHolder.dropDownButton.setVisibility(View.INVISIBLE);
		upNextHolder.spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Overrides the offset with 0 for history rows.
	 */
	@Override
	protected int getAlbumArtwokOffsetPosition() {
		return 0;
	}
}
