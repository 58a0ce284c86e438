package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.List;

/**
 * The simple TunesRadio Station Adapter is an adapter that is used to display a list of tune
 * radio stations.
 */

public class SimpleTunesRadioStationAdapter extends ArrayAdapter<TunesRadioStation> {

	private Context context = null;
	private List<TunesRadioStation> radioStations = null;
    private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;

	/**
	 * Caches the row's child views; stored as the row tag.
	 */
	static class ViewHolder {
		public View highlightView;
        public PlayingIndicator indicator;
        public ImageView imgArtwork;
        public TextView lblName;
	}

	/**
	 * Constructs a SimpleTunesRadioStationAdapter for use in ListViews.
	 * @param context the context of the page or activity that displays this adapter.
     * @param mediaDisplayer an ItemsDisplayer for this adapter to interact with. It is used
     *                       to update the highlight color of the rows.
	 * @param listView the ListView that this adapter will be displayed within.
	 * @param radioStations a list of radio stations that should be displayed in the ListView.
	 */
	public SimpleTunesRadioStationAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<TunesRadioStation> radioStations) {
		super(context, 0, radioStations);
		this.context = context;
        this.mediaDisplayer = mediaDisplayer;
		this.radioStations = radioStations;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_tunes_radio_station_row, null);
			holder = new ViewHolder();

            holder.imgArtwork = (ImageView) rowView.findViewById(R.id.icon);
            holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
			holder.highlightView = rowView.findViewById(R.id.highlightArea);

			rowView.setTag(holder);
		}
		holder = (ViewHolder) rowView.getTag();
		TunesRadioStation radioStation = radioStations.get(position);

		// Image loading
		if (radioStation.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			// The station's position is offset by the list's header count, e.g. with one header,
			// station 0 loads as index 1.
			int targetSize = context.getResources().getInteger(R.integer.list_view_artwork_size);
			// Requires listView to be a ListView, or this cast throws.
			radioStation.loadAlbumArtwork(((ListView) listView).getHeaderViewsCount()  + position, targetSize, R.id.icon, listView);
		}

        // Set on every bind so a recycled row drops the previous station's image.
        holder.imgArtwork.setImageBitmap(radioStation.getAlbumArtwork(listView));
        holder.lblName.setText(radioStation.getName());
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();

		// Only the current station shows the indicator; it reports playing only in PLAYING.
		if (playerSession.isCurrentItem(radioStation)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}

        // Highlight uses the raw position, without the header offset used for artwork.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		return rowView;
	}

}
