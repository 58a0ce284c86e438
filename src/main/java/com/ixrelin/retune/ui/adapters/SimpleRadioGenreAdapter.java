package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.RadioGenre;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Genre rows with section headers from the base adapter, plus a section index over the genre
 * names.
 */
public class SimpleRadioGenreAdapter extends LibraryNamedObjectWithHeadersAdapter<RadioGenre> implements ISectionIndexerWithUpdate {

    protected List<RadioGenre> items = null;

    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    // Constructor
    public SimpleRadioGenreAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<RadioGenre> items) {
        // The list view must be a ListView, because the constructor casts it to remove the
        // dividers between genre rows.
        super(context, mediaDisplayer, listView, items);

        // Save the items
        this.items = items;

        // Handle the list view
        ((ListView)listView).setDividerHeight(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the view
        View rowView = convertView;

        // Check to see if we need to create it
        if (rowView == null) {
            // Get the actual row view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_radio_genre_row, null);

            // Set up holder
            ViewHolder holder = new ViewHolder();

            // Fill in the holder
            initializeRow(rowView, holder);
        }

        // Get the holder
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Set up the row
        setUpRow(position, holder);

        // Get the current genre
        RadioGenre item = items.get(position);

        // Set the name
        holder.lblName.setText(item.getName());

        // Set up the info
        if (holder.lblInfo != null) {
            // The info label is optional in the row layout, so it is filled only when present.
            holder.lblInfo.setText(item.getRadioGenreInfo());
        }

        // Return the row
        return rowView;
    }

    /**
     * The base fields are filled first. The holder passed in must be this adapter's ViewHolder, or
     * the cast fails.
     */
    @Override
    protected void fillInHolder(View rowView, LibraryObjectWithHeadersAdapter.ViewHolder holder) {
        // Call base
        super.fillInHolder(rowView, holder);

        // Type the holder
        ViewHolder genreHolder = (ViewHolder)holder;

        // Save the text view
        genreHolder.headerText = (TextView) rowView.findViewById(R.id.lblHeader);

        // Save the label view
        genreHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);

        // Save the info view
        genreHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
    }

    /**
     * The header shows getHeaderText for the genre. The holder must be this adapter's ViewHolder.
     */
    @Override
    protected void fillInHeader(RadioGenre item, LibraryObjectWithHeadersAdapter.ViewHolder holder, int position) {
        // Type the holder
        ViewHolder genreHolder = (ViewHolder)holder;

        // Get the text
        genreHolder.headerText.setText(getHeaderText(item));
    }

    static class ViewHolder extends LibraryObjectWithHeadersAdapter.ViewHolder {
        public TextView headerText;
        public TextView lblName;
        public TextView lblInfo;
    }

    /**
     * Any section past the end, including every section before updateSectionIndexes runs, maps to
     * position 0.
     */
    @Override
    public int getPositionForSection(int section) {
        // Bound check
        if (section > sections.length - 1) {
            return 0;
        } else {
            // Get the position
            return alphaIndexer.get(sections[section]);
        }
    }

    @Override
    public int getSectionForPosition(int i) {
        return SectionIndexerHelper.getSectionForPosition(items, sections, i);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Call this after the genre list changes. A fresh map is made so stale keys do not linger.
     */
    @Override
    public void updateSectionIndexes() {
        // Re-initialize
        alphaIndexer = new HashMap<String, Integer>();

        // Fill in the indexer
        sections = SectionIndexerHelper.fillInSectionIndexer(items, alphaIndexer);
    }
}
