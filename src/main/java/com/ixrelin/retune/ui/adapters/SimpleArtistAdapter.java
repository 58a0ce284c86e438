/*
 * Binds Artist entries to list rows and supplies an alphabetical section index for the fast-scroll
 * bar. When no recycled view is offered, getView inflates simple_artist_row, caches its child
 * views in a ViewHolder, and installs a drop-down whose labels and listener depend on whether
 * LibraryInformation reports Up Next. Every bind then sets the artist name, requests artwork if it
 * is not LOADED, shows the current bitmap, retags the drop-down and updates the highlight. A
 * drop-down choice is sent to the owning list view as an ItemDropDownAction, with the Artist read
 * from the button's tag. updateSectionIndexes must run before getPositionForSection uses
 * alphaIndexer.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Artist;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleArtistAdapter extends ArrayAdapter<Artist> implements
        ISectionIndexerWithUpdate {

    private Context context = null;
    /**
     * The same list given to the base ArrayAdapter; getView, the section lookups and the index
     * rebuild all read it by position.
     */
    private List<Artist> artists = null;
    private ItemsDisplayer mediaDisplayer = null;
    /**
     * Cast to IListViewWithDropDowns on every drop-down choice, so it must implement that
     * interface. It also serves as the key for the artwork state, load and get calls.
     */
    private AbsListView listView = null;
    /**
     * Section label to first row position; stays null until updateSectionIndexes first runs.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Empty until the first update, so before then getSections returns no labels and
     * getPositionForSection returns 0.
     */
    private String[] sections = new String[0];

    /**
     * Main constructor
     *
     * @param context
     * @param listView
     * @param artists  Array of artists that correspond to each row
     */
    public SimpleArtistAdapter(Context context, ItemsDisplayer mediaDisplayer,
                               AbsListView listView, List<Artist> artists) {
        super(context, 0, artists);
        this.context = context;
        this.mediaDisplayer = mediaDisplayer;
        this.artists = artists;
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
            convertView = inflater.inflate(R.layout.simple_artist_row, null);
            viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) convertView
                    .findViewById(R.id.artistIcon);
            viewHolder.lblArtistName = (TextView) convertView
                    .findViewById(R.id.lblArtistName);
            viewHolder.highlightView = convertView
                    .findViewById(R.id.highlightArea);
            viewHolder.dropDownButton = (ImageWithDropDown) convertView
                    .findViewById(R.id.playSpinner);
            // Ensure that the drop down button does not take focus from the
            // rest of the view
            viewHolder.dropDownButton.setFocusable(false);

            ListViewItemDropDownHelper
                    .setUpDropDownForListView(viewHolder.dropDownButton);
            // pick the drop down options the library supports
            final ViewHolder holder = viewHolder;
            ArrayAdapter<CharSequence> spinnerAdapter;
            // Checked only on inflation; a recycled row keeps whichever spinner it was built with.
            if (LibraryInformation.getInstance().hasUpNext()) {
                spinnerAdapter = setupUpNextSpinner(holder);
            } else {
                spinnerAdapter = setupOldSpinner(holder);
            }
            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.dropDownButton.setAdapter(spinnerAdapter);

            // cache the row views
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Artist item = artists.get(position);

        // Start loading the artwork if it isn't loaded yet
        if (item.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int albumArtworkSize = context.getResources().getInteger(
                    R.integer.list_view_artwork_size);
            // The artistIcon id is passed along with the position and listView, the same id used
            // for this row's ImageView.
            item.loadAlbumArtwork(position, albumArtworkSize, R.id.artistIcon,
                    listView);
        }
        // Set on every bind, loaded or not, so a recycled row does not keep showing the previous
        // artist's picture.
        viewHolder.imgArtwork.setImageBitmap(item
                .getAlbumArtwork(this.listView));
        viewHolder.lblArtistName.setText(item.getName());
        // The listeners read this tag when a choice is made, so it must be rewritten on every bind
        // for recycled rows to act on the artist shown.
        viewHolder.dropDownButton.setTag(item);
        ItemsDisplayerHighlightHelper.updateHighlightColor(
                viewHolder.highlightView, mediaDisplayer, position);

        return convertView;
    }

    /**
     * Handles four positions for libraries with Up Next; their order must match the entries of
     * play_list_spinner_with_play_next, and unmatched positions do nothing. getView sets the
     * drop-down layout on the returned adapter.
     */
    protected ArrayAdapter<CharSequence> setupUpNextSpinner(
            final ViewHolder holder) {
        ArrayAdapter<CharSequence> spinnerAdapter;
        holder.dropDownButton
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter,
                                            View spinnerView, int newPosition, long id) {
                        IListViewWithDropDowns actionListView = (IListViewWithDropDowns) listView;
                        // Read at click time rather than captured, because the holder outlives any
                        // single artist as rows are recycled.
                        Artist item = (Artist) holder.dropDownButton.getTag();
                        switch (newPosition)
                        // which item was selected
                        {
                            case 0: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.PLAY_ALL);
                                break;
                            }
                            case 1: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.SHUFFLE);
                                break;
                            }
                            case 2: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.PLAY_NEXT);
                                break;
                            }
                            case 3: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.ADD_TO_UP_NEXT);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

        spinnerAdapter = ArrayAdapter.createFromResource(context,
                R.array.play_list_spinner_with_play_next,
                android.R.layout.simple_spinner_item);
        return spinnerAdapter;
    }

    /**
     * Three handled positions, the third mapping to ADD_TO_PLAY_QUEUE; any position above 2 hits
     * the default and is ignored.
     */
    protected ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder holder) {
        ArrayAdapter<CharSequence> spinnerAdapter;
        holder.dropDownButton
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter,
                                            View spinnerView, int newPosition, long id) {
                        IListViewWithDropDowns actionListView = (IListViewWithDropDowns) listView;
                        Artist item = (Artist) holder.dropDownButton.getTag();
                        switch (newPosition)
                        // which item was selected
                        {
                            case 0: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.PLAY_ALL);
                                break;
                            }
                            case 1: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.SHUFFLE);
                                break;
                            }
                            case 2: {
                                actionListView.performDropDownSelected(item, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

        // Only the label array varies with play-queue editability; the listener above is the same,
        // so positions 0 to 2 trigger the same actions either way.
        if (LibraryInformation.getInstance().hasEditablePlayQueue()) {
            spinnerAdapter = ArrayAdapter.createFromResource(context,
                    R.array.old_album_song_spinner_with_queue,
                    android.R.layout.simple_spinner_item);
        } else {
            spinnerAdapter = ArrayAdapter.createFromResource(context,
                    R.array.play_list_spinner,
                    android.R.layout.simple_spinner_item);
        }

        return spinnerAdapter;
    }

    @Override
    public int getPositionForSection(int section) {
        // With 4 sections, section 4 gives 4 > 3 and returns row 0; in-range sections look up
        // their label in alphaIndexer.
        return section > sections.length - 1 ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Passes the same true flag as the index rebuild in updateSectionIndexes.
        return SectionIndexerHelper.getSectionForPosition(artists, sections,
                position, true);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void updateSectionIndexes() {
        // To create the alphabet scroll bar
        this.alphaIndexer = new HashMap<String, Integer>();
        // The helper fills alphaIndexer and returns the label array, so both are replaced together
        // here.
        sections = SectionIndexerHelper.fillInSectionIndexer(artists,
                alphaIndexer, true);
    }

    /**
     * Basically a struct used for caching all our items
     */
    static class ViewHolder {
        public ImageView imgArtwork;
        public TextView lblArtistName;
        public View highlightView;
        public ImageWithDropDown dropDownButton;
    }

}
