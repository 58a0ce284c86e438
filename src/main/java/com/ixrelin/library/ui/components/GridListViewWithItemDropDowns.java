/*
 * Subclass of ListViewWithItemDropDowns that adds no behaviour, so it inherits drop-down
 * forwarding unchanged. It offers the three standard view constructors.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.util.AttributeSet;

public class GridListViewWithItemDropDowns extends ListViewWithItemDropDowns{

	public GridListViewWithItemDropDowns(Context context) {
		super(context);
	}

	public GridListViewWithItemDropDowns(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridListViewWithItemDropDowns(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

}
