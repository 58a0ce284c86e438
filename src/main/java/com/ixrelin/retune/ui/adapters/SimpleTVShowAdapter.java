package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.TVShow;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.List;

/**
 * The simple TV Show adapter is an adapter that is used to display a list of TV Shows in a list
 * sectioned by their category.
 */

public class SimpleTVShowAdapter extends LibraryObjectWithHeadersAdapter<TVShow> {
    /**
     * Extends the base holder so the same object can be passed to the base class's header and row
     * handling.
     */
    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblInfo;
        public TextView lblTime;
        public TextView lblAiredDate;
        public PlayingIndicator indicator;
        public TextView lblHD;
        public TextView headerText;
    }

    /**
     * Kept here as well because getView uses them directly.
     */
    private Context context = null;
    private List<TVShow> shows = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

    /**
     * Constructs a SimpleTVShowAdapter for use in ListViews.
     * @param context the context of the page or activity that displays this adapter.
     * @param mediaDisplayer an ItemsDisplayer for this adapter to interact with.
     * @param listView the ListView that this adapter will be displayed within.
     * @param shows a list of TV shows that should be displayed in the ListView.
     */
    public SimpleTVShowAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<TVShow> shows) {
        super(context, mediaDisplayer, listView, shows);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.shows = shows;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        SimpleTVShowAdapter.ViewHolder holder;
        if (rowView == null) {
            // Row wasn't recycled
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_tv_show_row, null);
            holder = new SimpleTVShowAdapter.ViewHolder();

            // Called only for newly inflated rows; recycled rows reuse the holder in their tag.
            initializeRow(rowView, holder);
            rowView.setTag(holder);
        }
        holder = (SimpleTVShowAdapter.ViewHolder) rowView.getTag();
        final TVShow show = shows.get(position);

        setUpRow(position, holder);

        // Image loading
        if (show.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int targetSize = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
            show.loadAlbumArtwork(position, targetSize, R.id.albumIcon, listView);
        }
        // Set on every bind so a recycled row drops the previous show's image.
        holder.imgArtwork.setImageBitmap(show.getAlbumArtwork(listView));

        holder.lblName.setText(show.getName());
        if (show.isHD()) {
            holder.lblHD.setText(R.string.hd);
        } else {
            holder.lblHD.setText(R.string.sd);
        }
        // Passes the played flag; unplayed shows are drawn bold.
        setUnplayed(holder, show.hasBeenPlayed());

        // Season fills the first placeholder and episode the second, e.g. season 2, episode 5.
        String episodeInfo = String.format(context.getString(R.string.season_episode),
                show.getSeasonNumber(), show.getEpisodeNumber());
        holder.lblInfo.setText(episodeInfo);

        holder.lblTime.setText(TimeFormatter.millisecondsToString(show.getShowTime()));

        // Uses the device's locale date format.
        holder.lblAiredDate.setText(DateFormat.getDateFormat(getContext()).format(show.getDateAired()));

        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        if (playerSession.isCurrentItem(show)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Gets the header text for the specified show.
     * @param item the show to get the header text for.
     * @return the header for the show
     */
    @Override
    protected String getHeaderText(TVShow item) {
        // Shows are headed by their category.
        return item.getCategory();
    }

        /**
         * Fills in the holder with the views of the row.
         * @param rowView the view that contains the holder pattern view objects to fill in.
         * @param holder the holder to fill in.
         */
        @Override
    protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
        // The base fields are filled first; the cast below needs the holder to have been created
        // as this adapter's ViewHolder.
        super.fillInHolder(rowView, holder);
        SimpleTVShowAdapter.ViewHolder videoHolder = (SimpleTVShowAdapter.ViewHolder) holder;
        videoHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
        videoHolder.headerText = (TextView) rowView.findViewById(R.id.lblHeader);
        videoHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
        videoHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
        videoHolder.lblTime = (TextView) rowView.findViewById(R.id.lblTime);
        videoHolder.lblAiredDate = (TextView) rowView.findViewById(R.id.lblAiredDate);
        videoHolder.lblHD = (TextView) rowView.findViewById(R.id.lblHD);
        videoHolder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
    }

    /**
     * Fills the header holder corresponding to the TV Show object.
     * @param item the TV Show item that we are filling the header into.
     * @param holder the holder to fill in with information.
     * @param position the position of the item
     */
    @Override
    protected void fillInHeader(TVShow item, LibraryObjectWithHeadersAdapter.ViewHolder holder, int position) {
        SimpleTVShowAdapter.ViewHolder videoHolder = (SimpleTVShowAdapter.ViewHolder) holder;
        // Must match getHeaderText so headers show the same category text.
        videoHolder.headerText.setText(item.getCategory());
    }

    /**
     * Toggles the unplayed indicators for the specified TV Show holder.
     * @param holder the holder view to toggle the unplayed indicators on.
     * @param played true if the holder is played, false otherwise.
     */
    protected void setUnplayed(SimpleTVShowAdapter.ViewHolder holder, boolean played) {
        // A null typeface with a style uses the default family in that style: NORMAL when played,
        // BOLD otherwise.
        int typeFace = (played) ? Typeface.NORMAL : Typeface.BOLD;
        holder.lblName.setTypeface(null, typeFace);
        holder.lblInfo.setTypeface(null, typeFace);
        holder.lblTime.setTypeface(null, typeFace);
        holder.lblAiredDate.setTypeface(null, typeFace);
        holder.lblHD.setTypeface(null, typeFace);
    }

}
