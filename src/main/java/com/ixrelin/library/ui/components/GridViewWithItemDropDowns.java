/*
 * GridView whose item views report a drop-down choice through performDropDownSelected. That method
 * hands the item and action to the single registered listener, or drops them when none is set.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewWithItemDropDowns extends GridView implements IListViewWithDropDowns {

	private IListViewWithDropDownsItemClickListener dropDownListener = null;
	
	public GridViewWithItemDropDowns(Context context) {
		super(context);
	}

	public GridViewWithItemDropDowns(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithItemDropDowns(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void performDropDownSelected(Object object, int action) {
		if (dropDownListener != null) {
			dropDownListener.itemClicked(object, action);
		}
	}

	/**
	 * Keeps one listener; a later call replaces it and null disables forwarding.
	 */
	@Override
	public void setOnListViewDropDownsItemClickListener(IListViewWithDropDownsItemClickListener listener) {
		dropDownListener = listener;
	}

}
