/*
 * Binds AudioBookAlbum entries to list rows and supplies an alphabetical section index for the
 * scroll bar. getView inflates simple_audiobook_album_row only when no view is recycled and caches
 * its child views in a ViewHolder. Every bind then requests artwork at the large list size if it
 * is not LOADED, and sets the image, name, author, optional book count and highlight. Rows have no
 * drop-down. updateSectionIndexes must run before getPositionForSection reads alphaIndexer.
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
import com.ixrelin.retune.data.AudioBookAlbum;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleAudioBookAlbumAdapter extends ArrayAdapter<AudioBookAlbum> implements
        ISectionIndexerWithUpdate {
    private Context context = null;
    private List<AudioBookAlbum> albums = null;
    private ItemsDisplayer mediaDisplayer = null;
    /**
     * Only used as the key for the artwork state, load and get calls; nothing here casts it.
     */
    private AbsListView listView = null;
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Starts empty, so getPositionForSection returns 0 for any section before updateSectionIndexes
     * runs.
     */
    private String[] sections = new String[0];

    /**
     * Main constructor
     * 
     * @param context
     * @param mediaDisplayer
     * @param listView
     * @param albums
     *            Audio book albums that correspond to each row
     */
    public SimpleAudioBookAlbumAdapter(Context context, ItemsDisplayer mediaDisplayer,
                                     AbsListView listView, List<AudioBookAlbum> albums) {
        super(context, 0, albums);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.albums = albums;
        this.listView = listView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // cached row views
        final ViewHolder viewHolder;

        // Load xml or get cached version
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_audiobook_album_row, null);
            viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) convertView
                    .findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) convertView
                    .findViewById(R.id.lblName);
            viewHolder.lblAuthor = (TextView) convertView
                    .findViewById(R.id.lblAuthor);
            viewHolder.highlightView = convertView
                    .findViewById(R.id.highlightArea);
            // Reads the lblTotalShows view; findViewById yields null if the layout lacks it, which
            // the bind step checks.
            viewHolder.lblTotalBooks = (TextView) convertView.findViewById(R.id.lblTotalShows);
            // cache the row views
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AudioBookAlbum item = albums.get(position);

        // Start loading the artwork if it isn't loaded yet
        if (item.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            // Uses the large artwork size resource, unlike the album and artist adapters.
            int albumArtworkSize = context.getResources().getInteger(
                    R.integer.large_list_view_artwork_size);
            item.loadAlbumArtwork(position, albumArtworkSize,
                    R.id.albumIcon, listView);
        }
        // Set on every bind, whether loading has finished or not, so a recycled row never keeps
        // another album's picture.
        viewHolder.imgArtwork.setImageBitmap(item
                .getAlbumArtwork(this.listView));
        viewHolder.lblName.setText(item.getName());
        viewHolder.lblAuthor.setText(item.getAuthor());
        // Skipped entirely when the layout has no count view.
        if (viewHolder.lblTotalBooks != null)
        {
            String totalBooksText = item.getTotalBooks() + " book";
            // Counts of 1 or less, including 0, use the singular book_lower format, and 3 uses
            // books_lower. Each format receives the count as its argument.
            if (item.getTotalBooks() <= 1)
            {
                totalBooksText = String.format(context.getString(R.string.book_lower), item.getTotalBooks());
            }
            else
            {
                totalBooksText = String.format(context.getString(R.string.books_lower), item.getTotalBooks());
            }
            viewHolder.lblTotalBooks.setText(totalBooksText);
        }
        // Runs on every bind so a recycled row picks up the highlight for its new position.
        ItemsDisplayerHighlightHelper.updateHighlightColor(
                viewHolder.highlightView, mediaDisplayer, position);

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections return row 0: with 2 sections, section 2 gives 2 > 1. Otherwise
        // the first row comes from alphaIndexer.
        return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Uses the helper overload without the boolean flag, the same form used in
        // updateSectionIndexes.
        return SectionIndexerHelper.getSectionForPosition(albums, sections,
                position);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void updateSectionIndexes() {
        // To create the alphabet scroll bar
        this.alphaIndexer = new HashMap<String, Integer>();
        // Replaces both the map and the label array, so the lookups stay paired with the current
        // album list.
        sections = SectionIndexerHelper.fillInSectionIndexer(albums,
                alphaIndexer);
    }

    /**
     * Basically a struct used for caching all our items
     * 
     */
    static class ViewHolder {
        public ImageView imgArtwork;
        public TextView lblName;
        public TextView lblAuthor;
        public View highlightView;
        public TextView lblTotalBooks;
    }
}
