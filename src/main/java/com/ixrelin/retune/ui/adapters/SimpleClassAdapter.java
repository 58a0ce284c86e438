/*
 * Builds list or grid rows for course classes. Each row shows artwork, name, running time, air
 * date, an optional info label, a playing indicator for the session's current item and a video
 * marker. getView inflates a row and caches its views in a ViewHolder only when no recycled view
 * is passed in, then binds the class at that position. Every visual state is reset on each bind,
 * because recycled rows still carry the previous item's settings. Classes not yet played are drawn
 * in bold by setUnplayed.
 */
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
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;

import java.util.List;

/**
 * Array Adapter that allows you to display Class name and a time/date
 * Also will display the playing indicator
 * Should be used in ListViews and GridViews
 *
 */
public class SimpleClassAdapter extends ArrayAdapter<CourseClass>
{
	private Context context = null;
	/**
	 * The same list handed to the superclass, so the rows bound here match the count ArrayAdapter
	 * reports.
	 */
	private List<CourseClass> classes = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	
    public SimpleClassAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<CourseClass> values) {
        super(context, 0, values);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.classes = values;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder pattern for performance reasons
    	View rowView = convertView;
        if (rowView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_class_row, null);
            
            // Setup the holder
            ViewHolder holder = new ViewHolder();
            holder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            holder.lblTime = (TextView) rowView.findViewById(R.id.lblTime);
            holder.lblAiredDate = (TextView) rowView.findViewById(R.id.lblAiredDate);
            holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
            holder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            holder.imgDisplay = (ImageView) rowView.findViewById(R.id.imgVideo);
            // The holder is kept as the row's tag, so later binds of a recycled row skip the
            // findViewById lookups.
            rowView.setTag(holder);
        }
    	
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        CourseClass cls = classes.get(position);
        
        // Loading is only requested while the artwork is not LOADED, at the size given by the
        // large_list_view_artwork_size integer resource.
        if (cls.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			int size = context.getResources().getInteger(R.integer.large_list_view_artwork_size);
			cls.loadAlbumArtwork(position, size, R.id.albumIcon, listView);
		}

        // Set on every bind, so a recycled row shows this item's bitmap rather than the one it
        // showed before.
        holder.imgArtwork.setImageBitmap(cls.getAlbumArtwork(listView));
        
        holder.lblName.setText(cls.getName()); 
        // lblInfo and imgDisplay may be absent from the inflated layout, so both are null-checked
        // before use.
        if (holder.lblInfo != null)
        	holder.lblInfo.setText(cls.getCourseName());
        
        // hasBeenPlayed true gives normal text and false gives bold; see setUnplayed.
        setUnplayed(holder, cls.hasBeenPlayed());
        
        holder.lblTime.setText(TimeFormatter.millisecondsToString(cls.getShowTime()));
        
        // Formats the air date with the device's locale short date format taken from the adapter's
        // context.
        holder.lblAiredDate.setText(android.text.format.DateFormat.getDateFormat(getContext()).format(cls.getDateAired()));
        
        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();
		// The indicator shows only on the session's current item, animating as playing when the
		// player status is PLAYING; other rows get GONE so a recycled row drops a stale indicator.
		if (session.isCurrentItem(cls)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(session.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}
		
		if (holder.imgDisplay != null) {
			// INVISIBLE rather than GONE keeps the marker's space, so text in video and non-video
			// rows stays aligned.
			if (cls.isVideo())
				holder.imgDisplay.setVisibility(View.VISIBLE);
			else
				holder.imgDisplay.setVisibility(View.INVISIBLE);
		}
        return rowView;
    }
    
    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
    	public ImageView imgArtwork, imgDisplay;
    	public TextView lblName, lblTime, lblAiredDate, lblInfo;
    	public PlayingIndicator indicator;
    
    }
    
    // Items that have not been played yet are shown in bold
    protected void setUnplayed(ViewHolder holder, boolean isPlayed) {
    	// isPlayed true maps to NORMAL and false to BOLD; a null typeface with a style makes each
    	// label use the default family in that style.
    	int type = isPlayed ? Typeface.NORMAL : Typeface.BOLD;
    	holder.lblName.setTypeface(null, type);
    	holder.lblTime.setTypeface(null, type);
    	holder.lblAiredDate.setTypeface(null, type);
		// Same optional-label check as in getView.
		if (holder.lblInfo != null)
			holder.lblInfo.setTypeface(null, type);
    }
    
}
