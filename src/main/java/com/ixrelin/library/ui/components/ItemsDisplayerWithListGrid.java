/*
 * Extends ItemsDisplayer with a second layout and adapter class for a grid. It picks the list or
 * grid pair by a ViewAsOption that subclasses read from and write to preferences. resetView
 * reloads that option before every rebuild. setViewAsOption saves the new option, rebuilds and
 * restores the first visible row. The adapter-name setters rebuild only when their mode is active;
 * otherwise the name waits for a switch.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import com.ixrelin.library.R;
import com.ixrelin.library.data.enums.ViewAsOption;

public abstract class ItemsDisplayerWithListGrid extends ItemsDisplayer {
	
	public final static int DEFAULT_GRID_ITEM_WIDTH_IN_DP = 150;
	
	private ViewAsOption viewAs;
	private int useGridLayout;
	private String gridAdapterClassName;
	private String viewAsKey;
	
	public ItemsDisplayerWithListGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ItemsDisplayerWithListGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ItemsDisplayerWithListGrid(Context context) {
        super(context);
    }
	
	@Override
	protected void init(AttributeSet attrs)
	{
		// Replaces the base init entirely, and the base constructor dispatches here. viewAs is not
		// loaded yet, so the two setter calls only store the class names and build nothing.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ItemsDisplayer);
		useLayout = a.getResourceId(0, R.layout.media_list_display_view);
	
		String adapterClassName = a.getString(1);
		setAdapterClassName(adapterClassName, true);
		a.recycle();
		
		// This styleable holds the grid layout at index 0, defaulting to media_grid_display_view,
		// the grid adapter class at 1 and viewAsKey at 2.
		a = getContext().obtainStyledAttributes(attrs, R.styleable.ItemsDisplayerWithListGrid);
		
		useGridLayout = a.getResourceId(0, R.layout.media_grid_display_view);
		String gridAdapterClassName = a.getString(1);
		setGridAdapterClassName(gridAdapterClassName, true);
		viewAsKey = a.getString(2);
		
		a.recycle();
		
		// adapter is still null, so resetView only inflates and loads viewAs. The adapter is built
		// just after, and any option other than LIST uses the grid class.
		resetView();
		
		if (viewAs == ViewAsOption.LIST) {
			buildAdapter(adapterClassName);
		} else {
			buildAdapter(gridAdapterClassName);
		}
		updateAdapter(false);
	}
	
	@Override
	protected void resetView()
	{
		// Read on every rebuild, so a value saved by setViewAsOption picks the layout.
		viewAs = getViewAsFromPreferences();
		
		int actualLayout;
		String actualAdapterClassName;
		
		if (viewAs == ViewAsOption.LIST) {
			actualLayout = useLayout;
			actualAdapterClassName = adapterClassName;
		} else {
			actualLayout = useGridLayout;
			actualAdapterClassName = gridAdapterClassName;
		}		

		removeAllViews();
		inflate(getContext(), actualLayout, this);
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		listView = (AbsListView) findViewById(R.id.media_list);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(arg0, arg1, arg2, arg3);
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
		
		// Rebuilds only when an adapter already existed and the active class name is non-empty.
		// The content child is then shown even if items is null.
		if (adapter != null && actualAdapterClassName != null && !actualAdapterClassName.equals("")) {
			buildAdapter(actualAdapterClassName);
			updateAdapter(false);
			viewSwitcher.setDisplayedChild(1);
		}
	}
	
	@Override
	public void setAdapterClassName(String adapterClassName, boolean resetLocation) {
		this.adapterClassName = adapterClassName;
		// While another mode is active, only the name is stored; resetView uses it when LIST is
		// next chosen.
		if (this.viewAs == ViewAsOption.LIST) {
			if (this.adapterClassName != null) {
				buildAdapter(adapterClassName);
			} else {
				adapter = null;
			}
			updateAdapter(resetLocation);
		}
	}
	
	public void setViewAsOption(ViewAsOption viewAs)
	{
		// The preference is written even when the option is unchanged, but the rebuild runs only
		// on a change. The first visible row is read before resetView discards the old view, then
		// applied to the new one.
		setViewAsOptionInPreferences(viewAs);
		if (this.viewAs != viewAs) {
			this.viewAs = viewAs;
			int selection = getListView().getFirstVisiblePosition();
			resetView();
			setSelection(selection);
		}
	}

	public ViewAsOption getViewAsOption() {
		return viewAs;
	}
	
	protected abstract ViewAsOption getViewAsFromPreferences();
	protected abstract void setViewAsOptionInPreferences(ViewAsOption viewAs);
	
	public String getGridAdapterClassName() {
		return gridAdapterClassName;
	}
	
	public void setGridAdapterClassName(String gridAdapterClassName, boolean resetLocation) {
		this.gridAdapterClassName = gridAdapterClassName;
		
		// Under any option other than GRID, only the name is stored.
		if (this.viewAs == ViewAsOption.GRID) {
			if (this.gridAdapterClassName != null) {
				buildAdapter(gridAdapterClassName);
			} else {
				adapter = null;
			}
			updateAdapter(resetLocation);
		}		
	}

	public String getViewAsKey() {
		return viewAsKey;
	}

	public void setViewAsKey(String viewAsKey) {
		this.viewAsKey = viewAsKey;
	}
}
