package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Podcast;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.List;

/**
 * Shows podcast episodes with artwork, duration, aired date, an unplayed style and a now-playing
 * indicator.
 */
public class SimplePodcastAdapter extends ArrayAdapter<Podcast> {

	private Context context = null;
	private List<Podcast> shows = null;
	private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

	public SimplePodcastAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Podcast> shows) {
		// Resource id 0 is never used, because getView inflates its own row layout.
		super(context, 0, shows);
		
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.shows = shows;
        this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the view
		View rowView = convertView;
		
		// Check to see if we need to create it
		if (rowView == null) {
			// Get the actual row view
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_podcast_row, null);
			
			// Set up holder
			ViewHolder holder = new ViewHolder();
			
			// Save the artwork view
			holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
			
			// Save the label view
			holder.lblName = (TextView) rowView.findViewById(R.id.lblName);

            // Save the time view
            holder.lblTime = (TextView) rowView.findViewById(R.id.lblTime);

            // Save the aired date
            holder.lblAiredDate = (TextView) rowView.findViewById(R.id.lblAiredDate);

            // Set the indicator
            holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);

            // Set the HD view
            holder.lblHD = (TextView) rowView.findViewById(R.id.lblHD);

            // Set the info view
            holder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);

            // Set the display view
            holder.imgDisplay = (ImageView) rowView.findViewById(R.id.imgVideo);
            
			// Save the holder
			rowView.setTag(holder);
		}
		
		// Get the holder
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Get the current show
		Podcast show = (Podcast) shows.get(position);
		
		// Check to see if we need to get the artwork
		if (show.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED) {
			// Get the size
			int size = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			
			// Load the show's artwork
			show.loadAlbumArtwork(position, size, R.id.albumIcon, this.listView);
		}
		
		// Set on every bind, even while a load is pending, so a recycled row's image is always
		// replaced.
		holder.imgArtwork.setImageBitmap(show.getAlbumArtwork(this.listView));
		
		// Set the name
		holder.lblName.setText(show.getName());

        // Handle if they've played it
        setUnplayed(holder, show.hasBeenPlayed());

        // Set the time
        holder.lblTime.setText(TimeFormatter.millisecondsToString(show.getShowTime()));

        // Set the aired date
        holder.lblAiredDate.setText(DateFormat.getDateFormat(getContext()).format(show.getDateAired()));

        // See if the play indicator needs to show
        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();

        // Both branches set visibility, because rows are recycled.
        if (session.isCurrentItem(show)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(session.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        // Set up for the video
        if (holder.imgDisplay != null) {
            // imgDisplay may be absent from the layout. INVISIBLE keeps its space, so rows line up
            // whether or not the episode is a video.
            if (show.isVideo()) {
                holder.imgDisplay.setVisibility(View.VISIBLE);
            } else {
                holder.imgDisplay.setVisibility(View.INVISIBLE);
            }
        }

		
		// Return the row view
		return rowView;
	}

    /**
     * Unplayed episodes are bold and played ones normal. Both cases are set explicitly because a
     * recycled row may carry the other style. A null typeface keeps the default family.
     */
    protected void setUnplayed(ViewHolder holder, boolean hasBeenPlayed) {
        // Set the style to bold
        int unplayedStyle = Typeface.BOLD;

        // Check to see if they've played it
        if (hasBeenPlayed) {
            // Set the style back to normal
            unplayedStyle = Typeface.NORMAL;
        }

        // Apply the style to the views
        holder.lblName.setTypeface(null, unplayedStyle);
        holder.lblTime.setTypeface(null, unplayedStyle);
        holder.lblAiredDate.setTypeface(null, unplayedStyle);
    }

    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
    	public ImageView imgArtwork;
    	public TextView lblName;

        public TextView lblTime;
        public TextView lblAiredDate;

        public PlayingIndicator indicator;

        public TextView lblHD;
        public TextView lblInfo;

        public ImageView imgDisplay;
    }
}
