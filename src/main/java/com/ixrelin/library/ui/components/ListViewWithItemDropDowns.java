/*
 * ListView whose performDropDownSelected hands the item and action to the one listener set through
 * setOnListViewDropDownsItemClickListener. Selections that arrive while no listener is set are
 * ignored. GridListViewWithItemDropDowns inherits this behaviour.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewWithItemDropDowns extends ListView implements IListViewWithDropDowns {

	private IListViewWithDropDownsItemClickListener dropDownListener = null;
	
	public ListViewWithItemDropDowns(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListViewWithItemDropDowns(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewWithItemDropDowns(Context context) {
		super(context);
	}

	public void performDropDownSelected(Object object, int action) {
		if (dropDownListener != null) {
			dropDownListener.itemClicked(object, action);
		}
	}
	
	/**
	 * A later call replaces the listener; null stops forwarding.
	 */
	public void setOnListViewDropDownsItemClickListener(IListViewWithDropDownsItemClickListener listener) {
		dropDownListener = listener;
	}
}
