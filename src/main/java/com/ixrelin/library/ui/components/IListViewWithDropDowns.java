/*
 * Contract for list-like views that relay a row's drop-down selection to one registered listener.
 */
package com.ixrelin.library.ui.components;

public interface IListViewWithDropDowns {
	public void performDropDownSelected(Object object, int action);
	public void setOnListViewDropDownsItemClickListener(IListViewWithDropDownsItemClickListener listener);
}
