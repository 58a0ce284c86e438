/*
 * DragSortListView that forwards drop-down selections from its rows to one optional listener.
 * Selections that arrive while no listener is set are ignored.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

public class DragSortListViewWithItemDropDowns extends DragSortListView implements IListViewWithDropDowns{
	
	private IListViewWithDropDownsItemClickListener dropDownListener = null;
	
	public DragSortListViewWithItemDropDowns(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Passes the item and action code through unchanged.
	 */
	public void performDropDownSelected(Object object, int action) {
		if (dropDownListener != null) {
			dropDownListener.itemClicked(object, action);
		}
	}
	
	/**
	 * Replaces any earlier listener; null turns forwarding off.
	 */
	public void setOnListViewDropDownsItemClickListener(IListViewWithDropDownsItemClickListener listener) {
		dropDownListener = listener;
	}
}
