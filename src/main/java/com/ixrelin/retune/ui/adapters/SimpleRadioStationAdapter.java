/*
 * Lists radio stations by name under section headers and flags the station the shared player
 * session currently holds, showing whether it is playing. Row inflation and header handling come
 * from the parent adapter, which calls back into fillInHolder and fillInHeader with this class's
 * holder type. It also serves as a section indexer. updateSectionIndexes rebuilds the
 * letter-to-position map and the section array together, and the lookup methods read both.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.RadioStation;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleRadioStationAdapter extends LibraryNamedObjectWithHeadersAdapter<RadioStation> implements ISectionIndexerWithUpdate {

	/**
	 * The same list handed to the parent adapter, kept here so getView and the section helpers can
	 * index it directly.
	 */
	protected List<RadioStation> items = null;
	
	/**
	 * Stays null until updateSectionIndexes runs. The empty sections array keeps
	 * getPositionForSection from reaching it before then.
	 */
	private HashMap<String, Integer> alphaIndexer = null;
	private String[] sections = new String[0];
	
	public SimpleRadioStationAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<RadioStation> items) {
		super(context, mediaDisplayer, listView, items);
		this.items = items;
		
		((ListView)listView).setDividerHeight(0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_radio_station_row, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			// This method never calls setTag itself, so the holder read back below depends on
			// initializeRow attaching it to rowView.
			initializeRow(rowView, viewHolder);
		} 

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		setUpRow(position, holder);
		
		RadioStation radioStation = (RadioStation) items.get(position);
		holder.lblName.setText(radioStation.getName());

		// Both branches set visibility because recycled rows may still show the indicator from an
		// earlier station.
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
		if (playerSession.isCurrentItem(radioStation)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	/**
	 * The cast requires the parent to pass this class's ViewHolder, which getView creates for new
	 * rows.
	 */
	protected void fillInHolder(View convertView, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
		super.fillInHolder(convertView, holder);
		
		ViewHolder rHolder = (ViewHolder)holder;
		
		rHolder.headerText = (TextView) convertView.findViewById(R.id.lblHeader);
		rHolder.lblName = (TextView) convertView.findViewById(R.id.lblName);
		rHolder.indicator = (PlayingIndicator)convertView.findViewById(R.id.indicator);
	}
	
	/**
	 * The index argument is not used; only the item decides the header text.
	 */
	protected void fillInHeader(RadioStation item, LibraryObjectWithHeadersAdapter.ViewHolder holder, int index) {
		ViewHolder rHolder = (ViewHolder)holder;
		
		rHolder.headerText.setText(getHeaderText(item));
	}	
	
	static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
		public TextView headerText;
		public TextView lblName;
		private PlayingIndicator indicator;
	} 
	
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections map to the top. With sections {A, B, C}, section 5 returns 0,
		// while section 1 returns the stored position of B.
		return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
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

		// A fresh map on each call drops letters left from an earlier list; sections is replaced
		// with the helper's result in the same step.
		alphaIndexer = new HashMap<String, Integer>();

		// find the various positions for each letter
		sections = SectionIndexerHelper.fillInSectionIndexer(items, alphaIndexer);
		
	}

}
