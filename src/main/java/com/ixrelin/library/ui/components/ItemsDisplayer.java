/*
 * FrameLayout that inflates a layout holding a ViewSwitcher and an adapter view, then shows items
 * through an ArrayAdapter created by reflection from a class name. Styled attributes supply the
 * layout and adapter class. resetView rebuilds the view tree, buildAdapter creates the adapter,
 * and updateAdapter copies the current items in and attaches it. setItems drives what is shown:
 * null shows the switcher's first child, and any list shows the second child and refreshes the
 * adapter. Fixed inner listeners relay item clicks and drop-down selections to whichever outer
 * listeners are currently set.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.mobeta.android.dslv.DragSortListView;
import com.ixrelin.library.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ItemsDisplayer extends FrameLayout {

	public final static String TAG = ItemsDisplayer.class.getSimpleName();
	
	/**
	 * Layout resource inflated by resetView; it stays -1 until init reads it.
	 */
	protected int useLayout = -1;
	protected ViewSwitcher viewSwitcher = null;
	protected AdapterView listView = null;
	protected IListViewWithDropDowns dropDownListView = null;
	protected IListViewWithDropDownsItemClickListener dropDownListener = null;
	/**
	 * The caller's list; the adapter is filled from copies of its contents.
	 */
	protected List items = null;
	protected String adapterClassName = "";
	/**
	 * Row scrolled to on each adapter refresh; a negative value means none.
	 */
	protected int highlightRow = -1;
	protected ArrayAdapter<?> adapter = null;	
	protected AdapterView.OnItemClickListener itemClickListener = null;
	
	public ItemsDisplayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public ItemsDisplayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	/**
	 * Skips init, so nothing is inflated and viewSwitcher and listView stay null until
	 * setLayoutView supplies a layout.
	 */
	public ItemsDisplayer(Context context) {
        super(context);
    }
	
	protected void init(AttributeSet attrs)
	{
		// Index 0 is the layout, defaulting to media_list_display_view, and index 1 is the adapter
		// class name. resetView runs first because buildAdapter hands the inflated listView to the
		// adapter constructor.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ItemsDisplayer);
		useLayout = a.getResourceId(0, R.layout.media_list_display_view);
		
		resetView();
		
		String adapterClassName = a.getString(1);
		setAdapterClassName(adapterClassName, true);
		a.recycle();
	}
	
	protected void resetView()
	{
		removeAllViews();
		// The layout must contain view_switcher and media_list, the latter an AbsListView, or the
		// casts below fail.
		inflate(getContext(), useLayout, this);
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		listView = (AbsListView) findViewById(R.id.media_list);
		
		// A fixed forwarder is installed so setOnItemClickListener can swap or clear the outer
		// listener without touching the list view.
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
		
		// The adapter was built for the list view just discarded. During init none exists yet.
		if (adapter != null) {
			buildAdapter(adapterClassName);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void buildAdapter(String adapterClassName)
	{
		try {
			// Calls the class's first public constructor with (Context, this displayer, listView,
			// a copy of items). On any failure, including a null name, the error is logged and
			// adapter keeps its previous value.
			Class<? extends ArrayAdapter<?>> adapterClass = (Class<? extends ArrayAdapter<?>>) Class.forName(adapterClassName);
			Constructor<?> adapterContructor = adapterClass.getConstructors()[0];
			List<?> useItems = new ArrayList<Object>();
			if (items != null) {
				useItems.addAll(items);
			}
			adapter = (ArrayAdapter<?>)adapterContructor.newInstance(getContext(), this, listView, useItems);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to build up adapter class for media displayer: " + ex.getMessage());
		}
	}
	
	public void setLayoutView(int resId)
	{
		useLayout = resId;
		resetView();
		setItems(items, false);
	}
	
	public Adapter getListAdapter()
	{
		// getInputAdapter returns the adapter originally set, so updateAdapter can recognise its
		// own adapter on a DragSortListView.
		if (listView instanceof DragSortListView) {
			return ((DragSortListView)listView).getInputAdapter();
		} else {
			return listView.getAdapter();
		}
	}
	
	/**
	 * Does nothing unless both an adapter and items exist. The adapter is attached when the view
	 * holds a different one, otherwise only notified, so a rebuilt adapter gets swapped in.
	 */
	public void updateAdapter(boolean resetLocation)
	{
		if (adapter != null && items != null) {
			adapter.clear();
			adapter.addAll(items);
			
			if (listView != null) {
				if (getListAdapter() != adapter) {
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
			
			if (adapter instanceof ISectionIndexerWithUpdate) {
				// The Handler binds to the calling thread, so the indexes are recomputed on a new
				// thread and the fast-scroll changes run back on this one. Turning fast scroll off
				// and on makes the list pick up the new sections.
				final Handler handler = new Handler();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						((ISectionIndexerWithUpdate)adapter).updateSectionIndexes();
						handler.post(new Runnable() {
							public void run() {
								if (listView instanceof AbsListView) {
									AbsListView absListView = (AbsListView)listView;
									
									absListView.setFastScrollEnabled(false);
									absListView.setFastScrollEnabled(true);
									absListView.setFastScrollAlwaysVisible(true);
								}
							}
						});
					}
				});
				thread.start();
			}
			
			// A set highlight row wins over resetLocation. Example: highlightRow 7 scrolls to 7;
			// with -1, resetLocation true scrolls to 0 and false leaves the position alone.
			if (highlightRow >= 0) {
				listView.setSelection(highlightRow);
			} else if (resetLocation) {
				listView.setSelection(0);
			}
		}
	}
	
	public AdapterView<?> getListView()
	{
		return listView;
	}
	
	public List<?> getItems() {
		return items;
	}
	
	public void setItems(List<?> items) {
		setItems(items, false);
	}
	
	/**
	 * Null leaves the adapter's old contents in place but hidden behind the first child.
	 */
	public void setItems(List<?> items, boolean resetLocation) {
		this.items = items;
		if (items == null) {
			viewSwitcher.setDisplayedChild(0);
		} else {
			viewSwitcher.setDisplayedChild(1);
			updateAdapter(resetLocation);
		}
	}
	
	public ArrayAdapter<?> getAdapter() {
		return adapter;
	}
	
	/**
	 * A null name clears the adapter, and updateAdapter then does nothing.
	 */
	public void setAdapterClassName(String adapterClassName, boolean resetLocation) {
		this.adapterClassName = adapterClassName;
		if (this.adapterClassName != null) {
			buildAdapter(adapterClassName);
		} else {
			adapter = null;
		}
		updateAdapter(resetLocation);
	}
	
	public String getAdapterClassName() {
		return adapterClassName;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}
	
	public void setOnListViewDropDownsItemClickListener(IListViewWithDropDownsItemClickListener listener) {
		dropDownListener = listener;
	}
	
	/**
	 * Notifying lets rows redraw; scrolling to the row happens on the next updateAdapter.
	 */
	public void setHighlightRow(int row) {
		highlightRow = row;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public int getHighlightRow() {
		return highlightRow;
	}
	
	/**
	 * Example: with rows 3 to 10 visible, 5 is left alone, while 3 or 10 still triggers
	 * setSelection, because only strictly inner rows count as visible.
	 */
	public void setSelection(int position) {
		if (listView.getFirstVisiblePosition() < position && position < listView.getLastVisiblePosition()) {
			// This is visible, we don't really need to scroll...
		} else {
			listView.setSelection(position);
		}
	}
}
