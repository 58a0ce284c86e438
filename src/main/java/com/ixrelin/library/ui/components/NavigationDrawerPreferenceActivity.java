/*
 * Gives a PreferenceActivity the same left-edge navigation drawer, built in the same two steps.
 * onCreate creates the DrawerLayout, a FrameLayout panel with id widget_frame, the fragment from
 * createDrawerFragment and the toggle. onPostCreate then moves the preference content into the
 * layout and loads the fragment into the panel. isDarkTheme is read only in onCreate, so a
 * subclass must set it before calling super.onCreate. The width setters need the panel, so they
 * only work after onCreate.
 */
package com.ixrelin.library.ui.components;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixrelin.library.R;
import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.ui.components.activities.ITogglableDrawerActivity;

public class NavigationDrawerPreferenceActivity extends PreferenceActivity implements ITogglableDrawerActivity {
	private DrawerLayout drawerLayout = null;
	protected Fragment drawerFragment = null;

	private ActionBarDrawerToggle drawerToggle = null;

	private ViewGroup drawerView = null;
	/**
	 * This value is in density-independent pixels and is converted to pixels in onCreate.
	 */
	private int drawerWidth = 200; // dp

	protected boolean isDarkTheme = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.drawerLayout = new DrawerLayout(this);
		this.drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		this.drawerView = new FrameLayout(this);
		float drawerWidth = DisplayInformation.convertDpToPixel(this.drawerWidth, this);
		this.setDrawerWidthPixel(drawerWidth);

		// Gives setupDrawer's fragment transaction a container id that matches this panel.
		this.drawerView.setId(android.R.id.widget_frame);

		// A null return leaves the panel empty, and no lock mode is set here, so the empty drawer
		// can still be opened.
		this.drawerFragment = this.createDrawerFragment();

		int drawerToggleIcon = R.drawable.ic_drawer_light;
		int drawerShadow = R.drawable.drawer_shadow_light;

		if (this.isDarkTheme) {
			drawerToggleIcon = R.drawable.ic_drawer_dark;
			drawerShadow = R.drawable.drawer_shadow_dark;
		}

		this.drawerLayout.setDrawerShadow(drawerShadow, Gravity.START);

		this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout,
				drawerToggleIcon, R.string.blank, R.string.blank);

		// The toggle listens to the drawer so the action-bar icon follows its open and closed
		// state.
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// By this point the preference content exists, so it can be moved under the drawer layout.
		this.setupDrawer();
		// Sync the toggle state after onRestoreInstanceState has occurred.
		this.drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		this.drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Unhandled items return false without calling the superclass.
		return false;
	}

	protected void setupDrawer() {
		ViewGroup rootView = (ViewGroup) this
				.findViewById(android.R.id.content);
		// Only the first child of the content frame is moved, so a content view must already be
		// set.
		View content = rootView.getChildAt(0);
		rootView.removeView(content);
		rootView.addView(this.drawerLayout);
		// The content must be the first child of DrawerLayout, and the gravity-tagged panel
		// becomes the drawer.
		this.drawerLayout.addView(content);
		this.drawerLayout.addView(this.drawerView);

		if (this.drawerFragment != null) {
			FragmentTransaction fragmentTransaction = this.getFragmentManager()
					.beginTransaction();
			// The container id matches drawerView, which has just been attached.
			fragmentTransaction.replace(android.R.id.widget_frame,
					this.drawerFragment);
			fragmentTransaction.commit();
		}
	}

	protected Fragment createDrawerFragment() {
		return null;
	}

	// PROPERTIES

	protected void setDrawerWidth(int drawerWidthRes) {
		this.setDrawerWidthPixel(this.getResources().getDimension(
				drawerWidthRes));
	}

	protected void setDrawerWidthPixel(float drawerWidth) {
		DrawerLayout.LayoutParams flParams = new DrawerLayout.LayoutParams(
				(int) drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		flParams.gravity = Gravity.START;
		this.drawerView.setLayoutParams(flParams);
	}

	protected void setDrawerOffset(int drawerOffsetRes) {
		this.setDrawerOffsetPixel(this.getResources().getDimension(
				drawerOffsetRes));
	}

	protected void setDrawerOffsetPixel(float drawerOffset) {
		float screenWidth = DisplayInformation.getWidth(this);
		// For example, a 1080-pixel screen with a 168-pixel offset gives a 912-pixel panel.
		this.setDrawerWidthPixel(screenWidth - drawerOffset);
	}

	public boolean isDrawerOpen() {
		// Only the START edge is checked, because the panel is placed there.
		return this.drawerLayout.isDrawerOpen(Gravity.START);
	}

	@Override
	public void toggleDrawer() {
		if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
			this.drawerLayout.closeDrawer(Gravity.START);

		} else {
			this.drawerLayout.openDrawer(Gravity.START);
		}
	}
}
