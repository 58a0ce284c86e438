/*
 * Shows rentals as rows with artwork, name, expiry text and, when the inflated layout has those
 * views, director, an HD or SD label and running time. Unplayed rentals are shown in bold. The row
 * of the item the shared player session holds gets a playing indicator. Artwork is requested
 * lazily from each rental whenever it is not yet loaded for this list view. Highlighting is
 * delegated to a helper driven by the items displayer and row position.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Rental;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.HashMap;
import java.util.List;

public class SimpleRentalAdapter extends ArrayAdapter<Rental> {

	private Context context = null;
	private List<Rental> rentals = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	
	private HashMap<String, Integer> alphaIndexer = null;
	private String[] sections = new String[0];
	
	public SimpleRentalAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Rental> rentals) {
		// Resource id 0 is passed because getView inflates its own row layout and never relies on
		// the base adapter's.
		super(context, 0, rentals);
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.rentals = rentals; 
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_rental_row, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
			viewHolder.lblExpiresIn = (TextView) rowView.findViewById(R.id.lblExpires);
			viewHolder.lblHD = (TextView) rowView.findViewById(R.id.lblHD); 
			viewHolder.lblData = (TextView) rowView.findViewById(R.id.lblData);
			viewHolder.lblMovieTime = (TextView) rowView.findViewById(R.id.lblMovieTime);
			viewHolder.indicator = (PlayingIndicator)rowView.findViewById(R.id.indicator);
			
			viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
			
			// Storing the holder lets recycled rows skip the findViewById lookups on later calls.
			rowView.setTag(viewHolder);
		} 

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		Rental rental = rentals.get(position);

		// A load is requested by row position, configured icon size and target view id whenever
		// the rental's state is anything but LOADED. The bitmap the rental currently returns is
		// still set on the next line.
		if (rental.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			int iconSize = context.getResources().getInteger(R.integer.list_view_artwork_size);
			rental.loadAlbumArtwork(position, iconSize, R.id.icon, listView);
		}
		holder.imgArtwork.setImageBitmap(rental.getAlbumArtwork(listView));
		holder.lblName.setText(rental.getName());
		holder.lblExpiresIn.setText(rental.getExpiresIn());
		// lblData may be missing from the inflated layout, so the director is only written when
		// the view exists.
		if (holder.lblData != null) {
			holder.lblData.setText(rental.getDirector());
		}
		// The presence of lblHD is also taken to mean lblMovieTime exists, since that view is
		// written here without its own check.
		if (holder.lblHD != null) {
			if (rental.isHD()) {
				holder.lblHD.setText(R.string.hd);
			} else {
				holder.lblHD.setText(R.string.sd);
			}
			holder.lblMovieTime.setText(TimeFormatter.millisecondsToString(rental.getMovieTime()));
		}

		// Should we show the movie as already played?
		setUnplayed(holder, rental.hasBeenPlayed());
		
	
		// The expiry text is bold whatever the played state; the text appearance below then
		// differs between unplayed and used rentals.
		holder.lblExpiresIn.setTypeface(null, Typeface.BOLD);
		
		if (!rental.hasBeenPlayed()) {
			holder.lblExpiresIn.setTextAppearance(context, R.style.text_appearance_rental); 
		} else {
			holder.lblExpiresIn.setTextAppearance(context, R.style.text_appearance_rental_used);
		}
		
		// Set the icon for playing
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
		// Visibility is set on both branches so a recycled row does not keep an indicator from a
		// previous rental.
		if (playerSession.isCurrentItem(rental)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}
		
		// Paint the highlight if required
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
		
		return rowView;
	}
	
	/**
	 * An unplayed rental gets BOLD and a played one gets NORMAL. For example, hasBeenPlayed true
	 * gives NORMAL on the name, and also on the detail labels when they exist.
	 */
	protected void setUnplayed(ViewHolder holder, boolean hasBeenPlayed) {
		int style = (hasBeenPlayed ? Typeface.NORMAL : Typeface.BOLD);
		holder.lblName.setTypeface(null, style);
		// Only lblHD is checked, so the layout must provide lblData and lblMovieTime whenever it
		// provides lblHD.
		if (holder.lblHD != null) {
			holder.lblData.setTypeface(null, style);
			holder.lblMovieTime.setTypeface(null, style);
			holder.lblHD.setTypeface(null, style);
		}
	}
	
	/**
	 * Holds the row's views found once at inflation; lblHD, lblData and lblMovieTime may be null
	 * depending on the layout.
	 */
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblName;
		public TextView lblExpiresIn;
		public TextView lblHD;
		public TextView lblData;
		public TextView lblMovieTime;
		public PlayingIndicator indicator;
		public View highlightView;
	} 
	

	
}
