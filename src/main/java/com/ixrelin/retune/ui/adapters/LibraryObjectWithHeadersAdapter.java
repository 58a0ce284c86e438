/*
 * Abstract base for list adapters that group items under section headers and draw dividers between
 * items of one group. A subclass calls initializeRow when it creates a row, then setUpRow on each
 * bind, and supplies the header text per item and the header content. A header shows when an
 * item's header text differs from the previous item's, and a divider shows below an item when the
 * next item shares its header or the item is last. The constructor casts the list view to ListView
 * to zero its divider height, so a ListView is required.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixrelin.library.helpers.StringUtils;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryObject;

import java.util.List;

public abstract class LibraryObjectWithHeadersAdapter<T extends LibraryObject> extends ArrayAdapter<T>  {

	protected Context context = null;
	protected List<T> items = null;
	protected AbsListView listView = null;
	protected ItemsDisplayer mediaDisplayer = null;
	
	public LibraryObjectWithHeadersAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<T> items) {
		super(context, 0,items);
		
		this.context = context;
		this.items = items;
		this.listView = listView;
		this.mediaDisplayer = mediaDisplayer;
		
		((ListView)listView).setDividerHeight(0);
	}

	 /**
	  * Must run once per new row, before setUpRow, since setUpRow uses the header and divider
	  * views filled in here.
	  */
	 protected void initializeRow( View rowView, ViewHolder viewHolder ) {
	    	fillInHolder( rowView, viewHolder );
	        initializeHeader(viewHolder);
	 }
	 
	 protected void fillInHolder( View rowView, ViewHolder viewHolder ) {
	        viewHolder.header = rowView.findViewById(R.id.header);  
	        viewHolder.divider = rowView.findViewById(R.id.divider);
	        viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
	        
	        
	        rowView.setTag(viewHolder);
	    }
	    
	    /**
	     * Registering a listener makes the header clickable, and a disabled clickable view still
	     * consumes touches, so taps on the header do nothing instead of acting on the row.
	     */
	    protected void initializeHeader( ViewHolder viewHolder ) {
	    	viewHolder.header.setEnabled(false);
	    	viewHolder.header.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {}
			});
	    }
	
	    protected void setUpRow( int position, ViewHolder holder ) {
	    	
	        T item = items.get(position);
	        String currentHeaderText = getHeaderText(item);

	        // Hidden first because a recycled row may still show the header of the item it held
	        // before.
	        holder.header.setVisibility(View.GONE);

	        boolean setupHeader = false;

	        // Items with null header text never get a header; position 0 always gets one when its
	        // text is non-null.
	        if ( currentHeaderText != null ) {
	            if (position == 0 && items.size() > 0) {
	            	  holder.header.setVisibility(View.VISIBLE);
	            	  setupHeader = true;
	            }
	            else {
	                // Example: header texts "A","A","B" show headers at positions 0 and 2 only.
	                String previousHeaderText = getHeaderText( items.get( position - 1 )  );
	                if (currentHeaderText != null && !StringUtils.equal(currentHeaderText, previousHeaderText)) {
	                    holder.header.setVisibility(View.VISIBLE);
	                    setupHeader = true;
	                }
	            }
	        }


	        if ( setupHeader )
	        	fillInHeader(item, holder, position);

	        // Reset for recycled rows; with "A","A","B" the divider shows at 0, hides at 1 since
	        // the next group differs, and shows at 2 as the last item.
	        holder.divider.setVisibility(View.INVISIBLE);
	    	        
	        if ( position == (items.size() - 1) )
	        {
	        	//this is the last item
	        	holder.divider.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	String nextHeaderText = getHeaderText( items.get(position+1) );
	        	if ( StringUtils.equal(nextHeaderText, currentHeaderText) )
	        		holder.divider.setVisibility(View.VISIBLE);
	        }
	        
	        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
	        
	    }
	    
	    protected abstract String getHeaderText(T object);
	    protected abstract void fillInHeader(T item, ViewHolder holder, int position);

	    static class ViewHolder
	    {
	        public View header;
	        public View divider;
	        public View highlightView;
	    }
	
}
