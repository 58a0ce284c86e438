/*
 * Binds movies to grid cells and serves the grid's section index. getView fills in the artwork,
 * name, formatted running time, playing indicator and highlight for each new or recycled row. The
 * section methods read two fields, sections and alphaIndexer, which only updateSectionIndexes
 * builds through SectionIndexerHelper. That method must therefore run after the movie list
 * changes; until it does, section lookups can only return position 0.
 */
package com.ixrelin.retune.ui.adapters.grid;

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

public class SimpleMovieGridAdapter extends ArrayAdapter<Movie> implements ISectionIndexerWithUpdate{

    private Context context = null;
    private List<Movie> movies = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;
    /**
     * Maps each section label to the position getPositionForSection returns; it is null until
     * updateSectionIndexes runs.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Starts empty, so getPositionForSection returns 0 without touching the still-null map before
     * the first index build.
     */
    private String[] sections = new String[0];

    public SimpleMovieGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView gridView, List<Movie> objects) {
        super(context,0,objects);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.movies = objects;
        this.listView = gridView;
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
            // The holder below relies on this layout providing albumIcon, lblName, lblInfo,
            // highlightArea and indicator.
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

        Movie movie = movies.get(position);
        // Loading is requested only while the artwork state is not LOADED, with the row position,
        // the size from grid_view_artwork_size, the artwork view id and the grid.
        if(movie.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            movie.loadAlbumArtwork(position,artworkSize, R.id.albumIcon, listView);
        }

        holder.imgArtwork.setImageBitmap(movie.getAlbumArtwork(listView));
        holder.lblName.setText(movie.getName());

        // The movie time is converted to display text by TimeFormatter.millisecondsToString before
        // being shown under the name.
        holder.lblInfo.setText(TimeFormatter.millisecondsToString(movie.getMovieTime()));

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

    @Override
    public int getPositionForSection(int section) {
        // Any section past the last index yields 0. With the initial empty array, section 0 gives
        // 0 > -1 and returns 0. Otherwise the label sections[section] is looked up in
        // alphaIndexer.
        return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Passes the same true flag that updateSectionIndexes passes, so both calls get matching
        // arguments.
        return SectionIndexerHelper.getSectionForPosition(movies,sections,position,true);
    }

    @Override
    public Object[] getSections() {
        // Returns the live array; updateSectionIndexes replaces it rather than modifying it.
        return sections;
    }

    @Override
    public void updateSectionIndexes() {
        // A fresh map is created on each rebuild, so labels from an earlier movie list cannot
        // remain; the helper fills it and returns the section labels.
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(movies, alphaIndexer, true);
    }
}
