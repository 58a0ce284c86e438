/*
 * Binds Genius Mix playlists to grid cells, each with artwork, a name, a description and a
 * drop-down of play actions. getView inflates a row once, wires its drop-down to an adapter built
 * from R.array.play_list_spinner and to a click listener, and stores a ViewHolder as the row's
 * tag. Every bind then refills the content and retags the drop-down with the current playlist. A
 * chosen drop-down entry is forwarded as an ItemDropDownAction to the grid, which must implement
 * IListViewWithDropDowns.
 */
package com.ixrelin.retune.ui.adapters.grid;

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
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.GeniusMixPlaylist;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.adapters.ItemDropDownAction;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

/**
 * Every element of the list must be a GeniusMixPlaylist, because getView casts each item to that
 * type.
 */
public class SimpleGeniusMixGridAdapter extends ArrayAdapter<Playlist> {

    private Context context = null;
    private List<Playlist> playlists = null;
    private ItemsDisplayer mediaDisplayer = null;
    private AbsListView listView = null;

    /**
     * The view is kept both for artwork loading and as the target of drop-down actions, so it must
     * also implement IListViewWithDropDowns.
     */
    public SimpleGeniusMixGridAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView view, List<Playlist> objects) {
        super(context,0,objects);
        this.mediaDisplayer = mediaDisplayer;
        this.context = context;
        this.playlists = objects;
        this.listView = view;
    }

    static class ViewHolder {
        public TextView lblName;
        public TextView lblInfo;
        public ImageView imgArtwork;
        public View highlightView;
        public ImageWithDropDown dropDownButton;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Everything inside this block, including the drop-down adapter, the listener and the
        // visibility choice, runs once per inflated row; recycled rows skip it.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_grid_row, null);
            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgArtwork = (ImageView) rowView.findViewById(R.id.albumIcon);
            viewHolder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            viewHolder.lblInfo = (TextView) rowView.findViewById(R.id.lblInfo);
            viewHolder.highlightView = rowView.findViewById(R.id.highlightArea);
            viewHolder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
            // The drop-down is made non-focusable so that, inside an AdapterView row, it does not
            // take focus away from the row's own item clicks.
            viewHolder.dropDownButton.setFocusable(false);
            ListViewItemDropDownHelper.setUpDropDownForListView(viewHolder.dropDownButton);

            viewHolder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid is cast here on each click. The playlist is read from the button's
                    // tag rather than the enclosing row position, because the tag is reset on
                    // every bind and so follows the row through recycling.
                    IListViewWithDropDowns listView = (IListViewWithDropDowns) SimpleGeniusMixGridAdapter.this.listView;
                    Playlist playlist = (Playlist) viewHolder.dropDownButton.getTag();
                    // Positions follow the order of the play_list_spinner entries: 0 plays all, 1
                    // shuffles, 2 plays next and 3 adds to up next. Any other position does
                    // nothing.
                    switch (position) {
                        case 0:
                            listView.performDropDownSelected(playlist, ItemDropDownAction.PLAY_ALL);
                            break;
                        case 1:
                            listView.performDropDownSelected(playlist, ItemDropDownAction.SHUFFLE);
                            break;
                        case 2:
                            listView.performDropDownSelected(playlist, ItemDropDownAction.PLAY_NEXT);
                            break;
                        case 3:
                            listView.performDropDownSelected(playlist, ItemDropDownAction.ADD_TO_UP_NEXT);
                            break;
                    }
                }
            });

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.dropDownButton.setAdapter(adapter);

            // Visibility is decided once, when the row is inflated: the drop-down is hidden while
            // LibraryInformation reports an up-next list, and a recycled row keeps whatever was
            // chosen at inflation.
            if(LibraryInformation.getInstance().hasUpNext()) {
                viewHolder.dropDownButton.setVisibility(View.GONE);
            }
            else {
                viewHolder.dropDownButton.setVisibility(View.VISIBLE);
            }
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        GeniusMixPlaylist playlist = (GeniusMixPlaylist) playlists.get(position);
        // Loading is requested only while the playlist's artwork state is not LOADED. It receives
        // the position, the grid_view_artwork_size value and the artwork view id, and the bitmap
        // shown next is whatever the playlist returns now.
        if(playlist.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
            int artworkSize = context.getResources().getInteger(R.integer.grid_view_artwork_size);
            playlist.loadAlbumArtwork(position,artworkSize, R.id.albumIcon, listView);
        }

        holder.imgArtwork.setImageBitmap(playlist.getAlbumArtwork(listView));
        holder.lblName.setText(playlist.getName());
        // Each run of three commas in the description becomes a comma and a space, so "Artist
        // A,,,Artist B" is shown as "Artist A, Artist B".
        holder.lblInfo.setText(playlist.getDescription().replace(",,,", ", "));
        // Retagging on every bind keeps the drop-down listener acting on this row's current
        // playlist.
        holder.dropDownButton.setTag(playlist);


        // The helper receives the highlight view, the displayer given to the constructor and the
        // row position, and sets the cell's highlight color from them.
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView,mediaDisplayer,position);

        return rowView;
    }

}
