/*
 * Binds rentals to grid cells using the movie grid row layout, showing artwork, a name, expiry
 * text, a playing indicator and a highlight. Whether a rental has been played drives two styles:
 * setUnplayed bolds the name of an unplayed rental, and the expiry label switches between the
 * rental and used-rental text appearances. getView reuses rows through a ViewHolder in the view's
 * tag, so each of these styles is set on every bind, whichever way the played state goes.
 */
package com.ixrelin.retune.ui.adapters.grid;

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
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.HashMap;
import java.util.List;

public class SimpleRentalGridAdapter extends ArrayAdapter<Rental> {

    private Context context = null;
    private List<Rental> rentals = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    /**
     * Resource id 0 is given because getView inflates its own layout rather than using
     * ArrayAdapter's default rows.
     */
    public SimpleRentalGridAdapter(Context context, ItemsDisplayer mediaDisplayer,AbsListView listView, List<Rental> objects) {
        super(context,0,objects);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.rentals = objects;
        this.listView = listView;
    }

    static class ViewHolder {
        public TextView lblName;
        public TextView lblInfo;
        public ImageView imgArtwork;
        public View highlightView;
        public PlayingIndicator indicator;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shares simple_movie_grid_row with the movie grid, so the ids looked up below must
            // exist in that layout.
            rowView = inflater.inflate(R.layout.simple_movie_grid_row, null);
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

        Rental movie = rentals.get(position);
        // Loading is requested only while the artwork state is not LOADED, with the row position,
        // the grid_view_artwork_size value, the artwork view id and the grid.
        if(movie.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            movie.loadAlbumArtwork(position,artworkSize, R.id.albumIcon, listView);
        }
        holder.imgArtwork.setImageBitmap(movie.getAlbumArtwork(listView));
        holder.lblName.setText(movie.getName());

        // The expiry text is taken from the rental as is, with no formatting here.
        holder.lblInfo.setText(movie.getExpiresIn());

        // The name weight and the info text appearance are both set for either played state, so a
        // recycled cell never keeps the previous rental's styling.
        setUnplayed(holder,movie.hasBeenPlayed());

        // An unplayed rental gets text_appearance_rental_grid, and a played one gets
        // text_appearance_rental_grid_used.
        if(!movie.hasBeenPlayed()) {
            holder.lblInfo.setTextAppearance(context,R.style.text_appearance_rental_grid);
        }
        else {
            holder.lblInfo.setTextAppearance(context, R.style.text_appearance_rental_grid_used);
        }

        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
        // Visibility is set in both branches because rows are recycled, and playing is shown only
        // when the session status is PLAYING.
        if(session.isCurrentItem(movie)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(session.getPlayerStatus() == PlayerState.PLAYING);
        }
        else {
            holder.indicator.setVisibility(View.GONE);
        }

        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView,mediaDisplayer,position);

        return rowView;
    }



    /**
     * Sets the name label to bold for a rental that has not been played and to normal weight once
     * it has. Passing a null typeface with a style lets TextView use the default family in that
     * style. The method is protected, so a subclass can change the styling rule.
     */
    protected void setUnplayed(ViewHolder holder, boolean hasPlayed) {
        int type = Typeface.BOLD;
        if(hasPlayed) {
            type = Typeface.NORMAL;
        }
        holder.lblName.setTypeface(null,type);
    }
}
