/*
 * Extends ItemsDisplayer so the same items can be shown either as a list or as a grid, each with
 * its own layout and adapter class read from XML attributes. The chosen mode is stored in
 * preferences under viewAsKey. resetView reads that mode, re-inflates the matching layout, rewires
 * click forwarding and rebuilds the adapter for the new view. Calls that change an adapter name
 * only rebuild the adapter when the change affects the mode currently shown.
 */
package com.ixrelin.retune.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import com.ixrelin.library.data.enums.ViewAsOption;
import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.prefs.RetunePreferencesData;

public class ItemsDisplayerWithListGridForRetune extends ItemsDisplayer {
	public static final int DEFAULT_GRID_ITEM_WIDTH_IN_DP = 150;
	// No initializers: init runs from the super constructor and sets these before they would apply.
	private ViewAsOption viewAs;
	/**
	 * Preference key under which this displayer's list or grid choice is stored; it is read from
	 * the third ItemsDisplayerWithListGrid attribute.
	 */
	private String viewAsKey;
	private int useGridLayout;
	private String gridAdapterClassName;

	/**
	 * @param context
	 */
	public ItemsDisplayerWithListGridForRetune(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public ItemsDisplayerWithListGridForRetune(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ItemsDisplayerWithListGridForRetune(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ixrelin.library.ui.components.ItemsDisplayer#init(android.util.
	 * AttributeSet)
	 */
	@Override
	protected void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ItemsDisplayer);
		/* Configure the Item Displayer's listing */
		useLayout = a.getResourceId(0, R.layout.media_list_display_view);
		String adapterClassName = a.getString(1);
		// viewAs is still unset at this point, so this call and setGridAdapterClassName below only
		// record the names; the adapter is built after resetView has read the mode.
		setAdapterClassName(adapterClassName, true);
		a.recycle();

		a = getContext().obtainStyledAttributes(attrs, R.styleable.ItemsDisplayerWithListGrid);
		useGridLayout = a.getResourceId(0,
				R.layout.media_grid_display_view);
		String gridAdapterClassName = a.getString(1);
		setGridAdapterClassName(gridAdapterClassName, true);

		viewAsKey = a.getString(2);
		a.recycle();

		// Must come after viewAsKey is read, because resetView looks up the mode in preferences
		// under that key.
		resetView();

		/* Configure the Item Displayer's adapter */
		if (viewAs == ViewAsOption.LIST) {
			buildAdapter(adapterClassName);
		} else {
			buildAdapter(gridAdapterClassName);
		}
		updateAdapter(false);
	}

	protected ViewAsOption getViewAsFromPreferences() {
		return RetunePreferencesData.getViewAs(getContext(), viewAsKey);
	}

	protected void setViewAsOptionInPreferences(ViewAsOption option) {
		RetunePreferencesData.setViewAs(getContext(), viewAsKey, option);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixrelin.library.ui.components.ItemsDisplayer#resetView()
	 */
	@Override
	protected void resetView() {
		// Get the View As setting from user preferences
		viewAs = getViewAsFromPreferences();

		// Inflate the correct view
		String currentAdapterName = null;
		// Shadows the inherited useLayout field, which keeps the list layout id.
		int useLayout = 0;
		if (viewAs == ViewAsOption.LIST) {
			useLayout = this.useLayout;
			currentAdapterName = this.adapterClassName;
		} else {
			useLayout = this.useGridLayout;
			currentAdapterName = this.gridAdapterClassName;
		}
		// Clears the previous layout before inflating, so listView and viewSwitcher below always
		// refer to the views of the current mode.
		removeAllViews();
		inflate(getContext(), useLayout, this);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		listView = (AbsListView) findViewById(R.id.media_list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener field is read at click time, so a listener set after resetView
				// still receives clicks.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});

		if (listView instanceof IListViewWithDropDowns) {
			dropDownListView = (IListViewWithDropDowns) listView;
			dropDownListView.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {

				@Override
				public void itemClicked(Object object, int action) {
					if (dropDownListener != null) {
						dropDownListener.itemClicked(object, action);
					}
				}

			});
		}

		// A new adapter is built for the fresh view, and the switcher moves to its second child,
		// only when an adapter already exists, as on a mode switch.
		if (adapter != null && currentAdapterName != null && !currentAdapterName.equals("")) {
			buildAdapter(currentAdapterName);
			updateAdapter(false);
			viewSwitcher.setDisplayedChild(1);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ixrelin.library.ui.components.ItemsDisplayer#setAdapterClassName(
	 * String, boolean)
	 */
	@Override
	public void setAdapterClassName(String className, boolean resetLocation) {
		adapterClassName = className;
		if (viewAs == ViewAsOption.LIST) {
			if (adapterClassName != null) {
				buildAdapter(className);
			} else {
				adapter = null;
			}
			updateAdapter(resetLocation);
		}
	}

	public void setViewAsOption(ViewAsOption option) {
		setViewAsOptionInPreferences(option);
		// The preference is written even when the mode is unchanged; the view is rebuilt only when
		// the mode differs.
		if (viewAs != option) {
			viewAs = option;
			// Captures the scroll position before resetView replaces the list, then restores it on
			// the new list.
			int selection = getListView().getFirstVisiblePosition();
			resetView();
			setSelection(selection);
		}
	}

	public ViewAsOption getViewAsOption() {
		return viewAs;
	}

	public String getGridAdapterClassName() {
		return gridAdapterClassName;
	}

	public void setGridAdapterClassName(String className, boolean resetAdapter) {
		gridAdapterClassName = className;
		if (viewAs == ViewAsOption.GRID) {
			if (gridAdapterClassName != null) {
				buildAdapter(className);
			} else {
				adapter = null;
			}
			updateAdapter(resetAdapter);
		}
	}

	public String getViewAsKey() {
		return viewAsKey;
	}

	public void setViewAsKey(String viewAsKey) {
		// Only stores the key; the mode stored under it is read on the next resetView.
		this.viewAsKey = viewAsKey;
	}

}
