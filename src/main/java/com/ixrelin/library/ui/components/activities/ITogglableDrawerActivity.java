/*
 * Lets callers open or close an activity's drawer with one call.
 */
package com.ixrelin.library.ui.components.activities;

public interface ITogglableDrawerActivity {
	public abstract void toggleDrawer();
}
