/*
 * Shows movies as list rows and serves as the section indexer for fast scrolling. getView reuses
 * rows through a ViewHolder kept in the row tag, requests artwork when it is not yet loaded, and
 * marks the movie the player session reports as current. Section data changes only in
 * updateSectionIndexes, which rebuilds alphaIndexer and sections together from the same list. The
 * two lookup methods read that pair, so they reflect the list as it was at the last update.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Movie;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleMovieAdapter extends ArrayAdapter<Movie> implements ISectionIndexerWithUpdate {
	private Context context = null;
	private List<Movie> movies = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	
	/**
	 * Maps each section label to the position where that section starts; it is null until
	 * updateSectionIndexes first runs.
	 */
	private HashMap<String, Integer> alphaIndexer = null;
	/**
	 * Starts empty so that, before the first index update, getPositionForSection takes its
	 * fallback branch and never reads the null map.
	 */
	private String[] sections = new String[0];
	
	public SimpleMovieAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Movie> movies) {
		super(context, 0, movies);
		this.context = context;
		this.mediaDisplayer = mediaDisplayer;
		this.movies = movies;
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if (rowView == null) {
			// get a new view and set up the tag if the convert view is null
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The holder is created and stored as the tag only on a fresh inflation; recycled rows
			// already carry their holder.
			rowView = inflater.inflate(R.layout.simple_movie_row, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
			viewHolder.lblArtistName = (TextView) rowView.findViewById(R.id.lblArtistName);
			viewHolder.lblMovieTime = (TextView) rowView.findViewById(R.id.lblMovieTime);
			viewHolder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
			viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
			
			rowView.setTag(viewHolder);
		}
		
		// fill in tag information
		ViewHolder holder = (ViewHolder) rowView.getTag();
		Movie movie = movies.get(position);
		// Artwork is requested only when the movie reports it as not loaded for this list view,
		// with the position and the icon id passed along; the bitmap set below is whatever the
		// movie holds at bind time.
		if (movie.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			// if it isn't loaded load it
			int size = context.getResources().getInteger(R.integer.list_view_artwork_size);
			movie.loadAlbumArtwork(position, size, R.id.icon, listView);
		}
		holder.imgArtwork.setImageBitmap(movie.getAlbumArtwork(listView));
		
		holder.lblName.setText(movie.getName());
		// The artist and time labels are both filled only when the layout has an artist label, so
		// a layout with that label must also have the time label.
		if (holder.lblArtistName != null) {
			holder.lblArtistName.setText(movie.getArtistName());
			holder.lblMovieTime.setText(TimeFormatter.millisecondsToString(movie.getMovieTime()));
		}
		
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
		// Visibility is set in both branches because a recycled row may still show the indicator
		// left by an earlier movie.
		if (playerSession.isCurrentItem(movie)) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}
		
		ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
		
		return rowView;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Any section past the last label falls back to position 0. With three sections, section 3
		// gives 0, while section 1 gives the start position stored for sections[1].
		return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return SectionIndexerHelper.getSectionForPosition(this.movies, this.sections, position);
	}
	
	@Override
	public Object[] getSections() {
		return sections;
	}
	
	@Override
	public void updateSectionIndexes() {
		// A new map replaces the old one so that labels from an earlier list cannot linger.
		alphaIndexer = new HashMap<String, Integer>();
		sections = SectionIndexerHelper.fillInSectionIndexer(this.movies, alphaIndexer);
	}
	
	static class ViewHolder {
		public ImageView imgArtwork;
		public TextView lblName;
		public TextView lblArtistName;
		public TextView lblMovieTime;
		public PlayingIndicator indicator;
		public View highlightView;
	}

}
