/*
 * Binds Artist items to rows of an AbsListView, each row showing artwork, the artist's name and
 * info text, a highlight and a play drop-down. getView inflates and wires a row only when it
 * receives no recycled view, storing the subviews in a ViewHolder kept on the row's tag, then
 * refills the row from the artist at that position. Which menu and listener the drop-down gets is
 * decided per built row from LibraryInformation, and a selection sends the action with the row's
 * current artist to the list view. Fast-scroll sections are rebuilt by updateSectionIndexes and
 * answered by the other indexer methods.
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

public class AdvancedArtistAdapter extends ArrayAdapter<Artist> implements ISectionIndexerWithUpdate {
    private Context context = null;
    private List<Artist> artists = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

    /**
     * Section label to list position; null until updateSectionIndexes runs.
     */
    private HashMap<String, Integer> alphaIndexer = null;
    /**
     * Empty until the first update, which makes getPositionForSection return 0 for every
     * non-negative index without reading the map.
     */
    private String[] sections = new String[] {};

    public AdvancedArtistAdapter(final Context context, final ItemsDisplayer primaryMediaDisplayer, final AbsListView listView,
                                 final List<Artist> artists) {
        // getView inflates its own layout, hence resource id 0; ArrayAdapter and the artists field
        // share this list, so counts and positions match.
        super(context, 0, artists);
        this.context = context;
        this.mediaDisplayer = primaryMediaDisplayer;
        this.artists = artists;
        this.listView = listView;
    }

    /**
     * Holds one row's subviews so lookups happen once per inflation; kept as the row view's tag.
     */
    static class ViewHolder {
        public ImageView imgArtwork;
        public TextView lblArtistName;
        public TextView lblArtistInfo;
        public ImageWithDropDown dropDownButton;
        public View highlightView;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // reuse views
        View rowView = convertView;
        // Inflation, lookups and drop-down wiring happen only for a fresh row; recycled rows reuse
        // all of that and are just refilled with data.
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.advanced_artist_row, null);
            // configure view holder
            final ViewHolder holder = new ViewHolder();
            holder.imgArtwork = (ImageView) rowView.findViewById(R.id.artistIcon);
            holder.lblArtistName = (TextView) rowView.findViewById(R.id.lblArtistName);
            holder.lblArtistInfo = (TextView) rowView.findViewById(R.id.lblArtistInfo);
            holder.highlightView = rowView.findViewById(R.id.highlightArea);
            holder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
            // Keeps the drop-down from taking focus away from the list row, so the row still
            // receives clicks.
            holder.dropDownButton.setFocusable(false);
            ListViewItemDropDownHelper.setUpDropDownForListView(holder.dropDownButton);

            // if this build has play next, update the spinner
            ArrayAdapter<CharSequence> adapter;
            // Decided at inflation time, so each row keeps the menu it was built with for as long
            // as it is recycled.
            if(LibraryInformation.getInstance().hasUpNext()){
                adapter = setupUpNextSpinner(holder);
            }
            else{
                adapter = setupOldSpinner(holder);
            }

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.dropDownButton.setAdapter(adapter);

            rowView.setTag(holder);
        }

        // fill data
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        // Position must be within the artists list; get throws otherwise.
        final Artist artist = this.artists.get(position);
        // Artwork that is not LOADED is requested for this position, size and icon id before the
        // bitmap is read and shown.
        if(artist.isAlbumArtworkLoaded(this.listView) != LoadState.LOADED){
            final int size = this.context.getResources().getInteger(R.integer.list_view_artwork_size);
            artist.loadAlbumArtwork(position, size, R.id.artistIcon, this.listView);
        }

        holder.imgArtwork.setImageBitmap(artist.getAlbumArtwork(this.listView));
        holder.lblArtistName.setText(artist.getName());
        holder.lblArtistInfo.setText(artist.getInfo());
        // The listener finds the artist through this tag when a selection is made, so a recycled
        // row must get its new artist here on each bind.
        holder.dropDownButton.setTag(artist);

        // The highlight is recomputed on every bind because a recycled row may carry the colour of
        // the position it showed before.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

        return rowView;
    }

    /**
     * Menu positions 0 to 3 become play all, shuffle, play next and add to up next; other
     * positions are ignored. The returned adapter has its drop-down layout set by getView.
     */
    protected ArrayAdapter<CharSequence> setupUpNextSpinner(final ViewHolder holder) {
        ArrayAdapter<CharSequence> adapter;
        holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Fails with a cast error if the list view passed to the constructor does not
                // implement IListViewWithDropDowns.
                IListViewWithDropDowns listView = (IListViewWithDropDowns) AdvancedArtistAdapter.this.listView;
                Artist artist = (Artist) holder.dropDownButton.getTag();

                // map the chosen entry to the list view's drop-down action code
                switch(position){
                    case 0:
                        listView.performDropDownSelected(artist, ItemDropDownAction.PLAY_ALL);
                        break;
                    case 1:
                        listView.performDropDownSelected(artist, ItemDropDownAction.SHUFFLE);
                        break;
                    case 2:
                        listView.performDropDownSelected(artist, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 3:
                        listView.performDropDownSelected(artist, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                }
            }
        });

        adapter = ArrayAdapter.createFromResource(context, R.array.play_list_spinner_with_play_next, android.R.layout.simple_spinner_item);
        return adapter;
    }

    /**
     * Positions 0 to 2 become play all, shuffle and add to play queue, the same listener for
     * either menu array chosen below.
     */
    protected ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder holder) {
        holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                IListViewWithDropDowns listView = (IListViewWithDropDowns) AdvancedArtistAdapter.this.listView;
                Artist artist = (Artist) holder.dropDownButton.getTag();

                // map the chosen entry to the list view's drop-down action code
                switch(position){
                    case 0:
                        listView.performDropDownSelected(artist, ItemDropDownAction.PLAY_ALL);
                        break;
                    case 1:
                        listView.performDropDownSelected(artist, ItemDropDownAction.SHUFFLE);
                        break;
                    case 2:
                        listView.performDropDownSelected(artist, ItemDropDownAction.ADD_TO_PLAY_QUEUE);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> adapter;
        // An editable play queue only changes which labels the menu shows.
        if(LibraryInformation.getInstance().hasEditablePlayQueue()){
            adapter = ArrayAdapter.createFromResource(context,
                    R.array.old_album_song_spinner_with_queue, android.R.layout.simple_spinner_item);
        }
        else{
            adapter = ArrayAdapter.createFromResource(context,
                    R.array.play_list_spinner, android.R.layout.simple_spinner_item);
        }
        return adapter;
    }

    @Override
    public int getPositionForSection(int i){
        // For sections {A, B, C} with C mapped to 12, i = 2 returns 12 while i = 3 returns 0; a
        // label absent from the map would fail when unboxed.
        return i > sections.length -1 ? 0 : alphaIndexer.get(sections[i]);
    }

    @Override
    public int getSectionForPosition(int i){
        // The trailing true is passed here and in fillInSectionIndexer below, so both lookups use
        // the same setting.
        return SectionIndexerHelper.getSectionForPosition(artists, sections, i, true);
    }

    @Override
    public Object[] getSections(){
        return sections;
    }

    @Override
    public void updateSectionIndexes(){
        // A fresh map is needed because fillInSectionIndexer writes into it while producing the
        // labels that replace sections.
        alphaIndexer = new HashMap<String, Integer>();
        sections = SectionIndexerHelper.fillInSectionIndexer(artists, alphaIndexer, true);
    }
}
