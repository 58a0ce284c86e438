/*
 * Header adapter base for named library objects: each item's header text comes from its getHeader,
 * passed the ignoreFirstCharacter flag. Subclasses override that hook to change the flag, which
 * defaults to false.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.LibraryNamedObject;

import java.util.List;

public abstract class LibraryNamedObjectWithHeadersAdapter<T extends LibraryNamedObject> extends LibraryObjectWithHeadersAdapter<T> {

	
	public LibraryNamedObjectWithHeadersAdapter(Context context, ItemsDisplayer mediaDisplayer,
			AbsListView listView, List<T> items) {
		super(context, mediaDisplayer, listView, items);
	
	}
	
	@Override
	protected String getHeaderText(T object) {
		object.getName();
		return object.getHeader(ignoreFirstCharacter());
	}
	
	protected boolean ignoreFirstCharacter() {
		return false;
	}

}
