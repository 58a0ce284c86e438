/*
 * Binds featured radio stations to grid cells. getView inflates a row once, caches its child views
 * in a ViewHolder stored as the view's tag, and on every bind fills in the artwork and name. It
 * also shows a playing indicator for the station that the shared player session reports as
 * current. Artwork loading is started from getView whenever the station reports its artwork as
 * anything other than LOADED, and the list view given to the constructor is passed to every
 * artwork call.
 */
package com.ixrelin.retune.ui.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.HashMap;
import java.util.List;

/**
 * Row views come from simple_featured_tunes_radio_station_grid_row, and the station list read in
 * getView is the same list object handed to the ArrayAdapter constructor.
 */
public class SimpleFeaturedTunesRadioStationGridAdapter extends ArrayAdapter<TunesRadioStation> {

    private Context context = null;
    private List<TunesRadioStation> stations = null;
    private AdapterView<?> listView = null;
    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    public SimpleFeaturedTunesRadioStationGridAdapter(Context context,  AdapterView<?> listView, List<TunesRadioStation> objects) {
        // Resource id 0 is given because getView inflates its own layout and does not use
        // ArrayAdapter's default row creation.
        super(context,0,objects);
        this.context = context;
        this.stations = objects;
        this.listView = listView;
    }

    /**
     * Holds the child views of one inflated row so that binding a recycled row needs no further
     * findViewById calls.
     */
    static class ViewHolder {
        public TextView lblName;
        public TextView lblInfo;
        public ImageView imgArtwork;
        public View highlightView;
        public PlayingIndicator indicator;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder attached as the tag; recycled rows already carry one.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_featured_tunes_radio_station_grid_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
            viewHolder.imgArtwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        TunesRadioStation station = stations.get(position);
        // Loading is requested with the row position, the size from grid_view_artwork_size, the
        // artwork view id and the list view. The bitmap set just below is whatever the station
        // returns at this moment.
        if(station.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            station.loadAlbumArtwork(position,artworkSize, R.id.albumIcon, listView);
        }

        holder.imgArtwork.setImageBitmap(station.getAlbumArtwork(listView));
        holder.lblName.setText(station.getName());

        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
        // Both branches set the indicator's visibility because rows are recycled; without the GONE
        // branch, a cell reused for another station would keep the previous station's indicator.
        // Playing is shown only for PlayerState.PLAYING, and any other status leaves the indicator
        // visible but not playing.
        if(session.isCurrentItem(station)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(session.getPlayerStatus() == PlayerState.PLAYING);
        }
        else {
            holder.indicator.setVisibility(View.GONE);
        }

        return rowView;
    }



}
