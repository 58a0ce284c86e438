/*
 * Receives the item whose drop-down was used and the chosen action code.
 */
package com.ixrelin.library.ui.components;

public interface IListViewWithDropDownsItemClickListener {
	public void itemClicked(Object object, int action);
}
