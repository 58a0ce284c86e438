/*
 * Represents a radio station with artwork, whose featured flag comes from the response object and
 * whose index is kept in a local field. Its database is the library's shared radio database, and
 * its group type is empty. A GridListViewWithItemDropDowns is not treated as a list, even when the
 * superclass would treat it as one.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.library.ui.components.GridListViewWithItemDropDowns;
import com.ixrelin.retune.net.LibraryResponse;

public class TunesRadioStation extends LibraryNamedWithArtworkObject {

	private boolean featured = false;
	private int index = 0;
	
	public TunesRadioStation(LibraryResponse.LibraryResponseObject Object) {
		super(Object);
		this.featured = Object.getInt("aeRf") == 1;
	}
	
	@Override
	public LibraryNamedObject getDatabase() {
		return LibraryInformation.getInstance().getTunesRadioDatabase();
	}

	@Override
	protected String getGroupType() {
		return "";
	}
	
	@Override
	protected boolean isViewAListView(AdapterView<?> ParentView) {
		boolean isList = super.isViewAListView(ParentView);
		if (isList && ParentView instanceof GridListViewWithItemDropDowns) {
			isList = false; // grid list views are not treated as lists
		}
		return isList;
	}
	
	public boolean isFeatured() {
		return this.featured;
	}
	
	@Override
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * The index stays 0 until this is called.
	 */
	@Override
	public void setIndex(int Index) {
		this.index = Index;
	}
	
}
