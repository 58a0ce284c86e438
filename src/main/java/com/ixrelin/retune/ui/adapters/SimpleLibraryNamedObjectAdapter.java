/*
 * Builds rows for named library objects with a header, a name and a play drop-down. It also
 * indexes sections for fast scrolling the same way the course adapter does, reading from the items
 * list. Header handling and row preparation come from the superclass, reached through
 * initializeRow and setUpRow; this class fills its own holder fields through the fillInHolder and
 * fillInHeader overrides. The drop-down's entries and actions are picked once per inflated row,
 * depending on up-next support and whether the play queue is editable.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleLibraryNamedObjectAdapter extends LibraryNamedObjectWithHeadersAdapter<LibraryNamedObject> implements ISectionIndexerWithUpdate
{
	protected List<LibraryNamedObject> items = null;
	/**
	 * Section label to position map; stays null until updateSectionIndexes runs.
	 */
	protected HashMap<String, Integer> alphaIndexer;
	protected String[] sections = new String[]{};

    public SimpleLibraryNamedObjectAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<LibraryNamedObject> values) {
    	super(context, mediaDisplayer, listView, values);
        this.items = values;
        
        ((ListView)listView).setDividerHeight(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// ViewHolder pattern for performance reasons
    	View rowView = convertView;
	   	if (rowView == null) {
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(R.layout.simple_library_named_object_row, null);
	        
	        // Setup the holder
	        ViewHolder holder = new ViewHolder();
	        // The getTag call below relies on this inherited call storing the holder as the row's
	        // tag.
	        initializeRow(rowView, holder);
        }

    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	// Inherited per-bind setup; it runs for new and recycled rows alike.
    	setUpRow(position, holder);
    	LibraryNamedObject item = (LibraryNamedObject) items.get(position);
        // Set the item as a tag in the dropdown
    	holder.dropDownButton.setTag(item);
        holder.lblName.setText(item.getName()); 
        
       
        return rowView;
    }
	    
	@Override
	protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
		// The superclass fills its own holder fields first; this cast then needs the holder to be
		// this class's ViewHolder, which getView creates.
		super.fillInHolder(rowView, holder);
		ViewHolder overridenHolder = (ViewHolder) holder;
        overridenHolder.headerText = (TextView) rowView.findViewById(R.id.lblHeader);
        overridenHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
		overridenHolder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
		// Kept unfocusable so the list row still receives its own clicks.
		overridenHolder.dropDownButton.setFocusable(false);
        ListViewItemDropDownHelper.setUpDropDownForListView(overridenHolder.dropDownButton);
        
        ArrayAdapter<CharSequence> spinnerAdapter;
        ViewHolder localHolder = overridenHolder;

        // The menu is chosen once per row here, not on each bind; up-next support gets the
        // four-action menu, otherwise the older three-action one.
        if (LibraryInformation.getInstance().hasUpNext()) {
        	spinnerAdapter = setupUpNextSpinner(localHolder);
        } else {
        	spinnerAdapter = setupOldSpinner(localHolder);
        }
        // Neither builder sets a drop-down layout, so it is set here for both.
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        overridenHolder.dropDownButton.setAdapter(spinnerAdapter);
        
	}
	
	/**
	 * Attaches a listener that maps menu positions 0 to 3 onto PLAY_ALL, SHUFFLE, PLAY_NEXT and
	 * ADD_TO_UP_NEXT, matching the play_list_spinner_with_play_next entries. It returns that
	 * array's adapter for fillInHolder to finish.
	 */
	protected ArrayAdapter<CharSequence> setupUpNextSpinner(ViewHolder localHolder) {
		final SimpleLibraryNamedObjectAdapter.ViewHolder viewHolder = localHolder;
        viewHolder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The list view must implement IListViewWithDropDowns, or this cast fails when an
				// entry is picked.
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				LibraryNamedObject item = (LibraryNamedObject)viewHolder.dropDownButton.getTag();
				switch(position) {
				case 0:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.PLAY_ALL);
					break;
				case 1:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.SHUFFLE);
					break;
				case 2:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.PLAY_NEXT);
					break;
				case 3:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.ADD_TO_UP_NEXT);
					break;
				}
			}
         });
        
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
     		   context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
        return spinnerAdapter;
	}
	
	/**
	 * Attaches a three-action listener in which position 2 adds to the play queue. It returns an
	 * adapter over the queue-enabled entries when the play queue is editable, and over
	 * play_list_spinner otherwise; both cases use the same listener mapping.
	 */
	protected ArrayAdapter<CharSequence> setupOldSpinner(ViewHolder localHolder) {
		final SimpleLibraryNamedObjectAdapter.ViewHolder viewHolder = localHolder;
        viewHolder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				LibraryNamedObject item = (LibraryNamedObject)viewHolder.dropDownButton.getTag();
				switch(position) {
				case 0:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.PLAY_ALL);
					break;
				case 1:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.SHUFFLE);
					break;
				case 2:
					dropDownListView.performDropDownSelected(item, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
					break;
				}
			}
         });
        
        ArrayAdapter<CharSequence> spinnerAdapter;
        if(LibraryInformation.getInstance().hasEditablePlayQueue())
        	spinnerAdapter = ArrayAdapter.createFromResource(
     		   context, R.array.old_album_song_spinner_with_queue, android.R.layout.simple_spinner_item);
        else
        	spinnerAdapter = ArrayAdapter.createFromResource(
    		   context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
        
        return spinnerAdapter;
	}
	
	@Override
	protected void fillInHeader(LibraryNamedObject item, LibraryObjectWithHeadersAdapter.ViewHolder holder, int position) {
		// Header text comes from the inherited getHeaderText for the item at this position.
		ViewHolder overridenHolder = (SimpleLibraryNamedObjectAdapter.ViewHolder)holder;
		overridenHolder.headerText.setText(getHeaderText(item)); 

	}
    
    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
    	public TextView headerText, lblName;
    	public ImageWithDropDown dropDownButton;
    }
	
	@Override
	public int getPositionForSection(int section) {
		// Sections past the end return 0; otherwise the label's start position comes from
		// alphaIndexer, which updateSectionIndexes must have built.
		return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]).intValue();
	}

	@Override
	public int getSectionForPosition(int position) {
		return SectionIndexerHelper.getSectionForPosition(items, sections, position);
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void updateSectionIndexes() {
		// A new map on each rebuild, so labels from an earlier items list do not remain.
		alphaIndexer = new HashMap<String, Integer>();
		sections = SectionIndexerHelper.fillInSectionIndexer(items, alphaIndexer);
	}
}
