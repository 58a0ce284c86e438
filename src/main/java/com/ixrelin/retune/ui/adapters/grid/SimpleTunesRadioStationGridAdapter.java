/*
 * Lays out radio stations several to a row by making each adapter row a horizontal strip of
 * station cells, so getCount reports rows rather than stations. The constructor fixes how many
 * cells fit across the screen. For each recycled row, getView builds a strip with that many cells
 * once and keeps their holders as the row's tag; it then maps the row position to a range of
 * stations and fills or hides each cell. Tapping a cell forwards its station to the host list as a
 * drop-down selection, and a playing indicator marks the player session's current station.
 */
package com.ixrelin.retune.ui.adapters.grid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SimpleTunesRadioStationGridAdapter extends ArrayAdapter<TunesRadioStation>  {

	private Context context = null;
	private List<TunesRadioStation> radioStations = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	
	private HashMap<String, Integer> alphaIndexer = null;
	private String[] sections = new String[0];
	
	/**
	 * Cells per row; it starts at 1 and is set once in the constructor, so every strip built by
	 * getView has the same cell count.
	 */
	private int totalWidthOfItems = 1;
	private int scrollerSize = 0;
	private int cellSize = 0; 
	
	public SimpleTunesRadioStationGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<TunesRadioStation> radioStations) {
		super(context, 0, radioStations);
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.radioStations = radioStations;
		this.listView = listView;
		
	    cellSize = (int)DisplayInformation.convertDpToPixel(context.getResources().getInteger(R.integer.grid_view_artwork_size), context);
	    cellSize = (int)DisplayInformation.convertDpToPixel(165, context);
	    scrollerSize = context.getResources().getDimensionPixelSize(R.dimen.scoller_spacing);
		int screenWidth = (int)DisplayInformation.getWidth(context);
		screenWidth = screenWidth - scrollerSize;
		// Integer division rounds down: a 1080 px screen, 40 px of scroller spacing and 495 px
		// cells give 1040 / 495 = 2 cells per row.
		totalWidthOfItems = screenWidth / cellSize; // bleed over around it 

	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final List<ViewHolder> viewHolders = new ArrayList<ViewHolder>();
		if (rowView == null) {
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setEnabled(false);	// so its not "clickable" as a cell
			wrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			wrapper.setOrientation(LinearLayout.HORIZONTAL);
			// Reserves the scroller's width at the trailing edge; on API 17+ with a right-to-left
			// locale, the padding moves to the left side instead.
			wrapper.setPadding(0, 0, scrollerSize, 0);
			if (Build.VERSION.SDK_INT >= 17) {
				int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
				if (direction == android.view.View.LAYOUT_DIRECTION_RTL) {
					wrapper.setPadding(scrollerSize, 0, 0, 0);
				}
			}
			
			// Each cell gets weight 1 and zero width, so the cells share the row's width equally.
			for (int x = 0; x < totalWidthOfItems; x++) {
				View cell = createViewForPosition(x);
				ViewHolder holder = fillInHolderForPositionAndView(x, cell);
				viewHolders.add(holder);
				wrapper.addView(cell);
				if (x < totalWidthOfItems - 1) {
					View blank = new View(context);
					blank.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
			}
			rowView = wrapper;
			// The tag is the holder list in cell order; the fill loop below relies on index x
			// matching the cell's column.
			rowView.setTag(viewHolders);
		}

		// we know this rowView had nested cell views configured earlier
		// now time to fill them with data
		List<ViewHolder> viewHolders2 = (List<ViewHolder>)rowView.getTag();
		// Row position p covers stations p*n to p*n+n-1, where n is the cells per row; with n = 2,
		// row 3 covers stations 6 and 7.
		int trueStart = position * totalWidthOfItems;
		for (int x = 0; x < viewHolders2.size(); x++) {
			final int finalPosition = trueStart + x;
			ViewHolder holder = viewHolders2.get(x);
			if (finalPosition >= radioStations.size()) {
				// Cells past the end of the list are INVISIBLE rather than GONE, so they still
				// take their share of the width and the last row's cells stay aligned with the
				// columns above; with 7 stations, row 3 shows only station 6.
				holder.rootView.setVisibility(View.INVISIBLE);
			} else {
				holder.rootView.setVisibility(View.VISIBLE);
				final TunesRadioStation radioStation = radioStations.get(finalPosition); 
			
				// The listener is replaced on every bind, so a recycled cell reports the station
				// it currently shows rather than the one it showed when first bound.
				holder.highlightView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Requires the host list to implement IListViewWithDropDowns; the station
						// is passed with action 0.
						IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns)listView;
						dropDownListView.performDropDownSelected(radioStation, 0);
					}
					
				});				
		
		        if (radioStation.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
		            int size = context.getResources().getInteger(R.integer.grid_view_artwork_size);
		            // The position argument adds the list's header count to the row position,
		            // which requires the list to be a ListView. The x argument is the id given to
		            // this cell's image in fillInHolderForPositionAndView; the series adapter
		            // passes its image id in this same argument.
		            radioStation.loadAlbumArtwork(((ListView)listView).getHeaderViewsCount() + position, size, x, listView);
		        }
				holder.imgArtwork.setImageBitmap(radioStation.getAlbumArtwork(listView));
				holder.lblName.setText(radioStation.getName());
							
		        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
		        // Only the session's current station shows the indicator, animated while the
		        // player state is PLAYING; every other cell hides it with GONE.
		        if (session.isCurrentItem(radioStation)) {
		            holder.indicator.setVisibility(View.VISIBLE);
		            boolean isPlaying = session.getPlayerStatus() == PlayerState.PLAYING;
		            holder.indicator.setPlaying(isPlaying);
		        } else {
		            holder.indicator.setVisibility(View.GONE);
		        }				
		        
		        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

			}
		}

		return rowView;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		int totalCount = super.getCount();
		// Rounds up so a partly filled last row is counted: 7 stations at 2 per row give 3 full
		// rows plus 1.
		int realCount = totalCount/totalWidthOfItems;
		if ((totalCount % totalWidthOfItems) != 0) {
			realCount++;
		}
		return realCount;
	}
	
	private View createViewForPosition(int x) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_tunes_radio_station_grid_row, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		view.setEnabled(true);
		view.setClickable(true);
		return view;
	}
	
	private ViewHolder fillInHolderForPositionAndView(int x, View view) {
		ViewHolder holder = new ViewHolder();
		holder.rootView = view;
		holder.imgArtwork = (ImageView) view.findViewById(R.id.albumIcon);
		holder.lblName = (TextView) view.findViewById(R.id.lblName);
		holder.lblInfo = (TextView) view.findViewById(R.id.lblInfo);
		holder.highlightView = view.findViewById(R.id.highlightArea);
		holder.indicator = (PlayingIndicator)view.findViewById(R.id.indicator);
		holder.imgArtwork.setScaleType(ImageView.ScaleType.FIT_XY);
		// Gives the image the cell's column index as its id, the same value passed to
		// loadAlbumArtwork for this cell.
		holder.imgArtwork.setId(x);
		return holder;
	}
	
	static class ViewHolder {
		public View rootView;
		public TextView lblName;
		public TextView lblInfo;
		public ImageView imgArtwork;
		public View highlightView;
		public PlayingIndicator indicator; 
	}


}
