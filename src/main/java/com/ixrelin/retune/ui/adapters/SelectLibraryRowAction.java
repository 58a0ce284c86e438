package com.ixrelin.retune.ui.adapters;

/**
 * The actions that can be done for a row in the select library page.
 * 
 */
public class SelectLibraryRowAction {
	/**
	 * Removes the given item from the list.
	 */
	public static final int REMOVE = 0;
}
