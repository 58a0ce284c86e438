/*
 * Builds rows for genius mix playlists showing artwork, name, a "based on" description, a
 * highlight and a drop-down button. Choices from the drop-down are forwarded to the owning list
 * view as play actions. Each inflated row gets one listener. The playlist currently bound to a row
 * is stored in the button's tag on every bind, so a recycled row's listener acts on the item it
 * shows now. Items are cast to GeniusMixPlaylist, so the list must only hold that type.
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
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.GeniusMixPlaylist;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SimpleGeniusMixAdapter extends ArrayAdapter<Playlist>
{
	private Context context = null;
	private List<Playlist> playlists = null;
	private ItemsDisplayer mediaDisplayer = null;
	private AbsListView listView = null;
	
    public SimpleGeniusMixAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Playlist> values) {
        super(context, 0, values);
        this.mediaDisplayer = mediaDisplayer;
        this.context = context;
        this.playlists = values;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	View rowView = convertView;
        if (rowView == null) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_genius_mix_row, null);
            
            // Setup the holder
            holder = new ViewHolder();
            holder.imgArtwork = (ImageView) rowView.findViewById(R.id.icon);
            holder.lblName = (TextView) rowView.findViewById(R.id.lblName);
            holder.lblDescripion = (TextView) rowView.findViewById(R.id.lblDescripion);
            holder.highlightView = rowView.findViewById(R.id.highlightArea);
            
            holder.dropDownButton = (ImageWithDropDown) rowView.findViewById(R.id.playSpinner);
            // A focusable child in a list row would take clicks away from the row itself, so the
            // button is kept unfocusable.
            holder.dropDownButton.setFocusable(false);
            ListViewItemDropDownHelper.setUpDropDownForListView(holder.dropDownButton);
            // A final copy that the anonymous listener can capture; it belongs to this row for as
            // long as the row is reused.
            final SimpleGeniusMixAdapter.ViewHolder viewHolder = holder;
            holder.dropDownButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The owning list view must implement IListViewWithDropDowns, or this cast
					// fails at click time.
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					// The tag is read at click time, so it names the playlist bound most recently
					// to this row, not the one present at inflation.
					Playlist item = (Playlist) viewHolder.dropDownButton.getTag();
					// Menu positions follow the order of the play_list_spinner entries: 0 plays
					// all, 1 shuffles, 2 plays next, 3 adds to up next; any other position does
					// nothing.
					switch(position) {
					case 0:
						dropDownListView.performDropDownSelected(item, ItemDropDownAction.PLAY_ALL);
						break;
					case 1:
						dropDownListView.performDropDownSelected(item, ItemDropDownAction.SHUFFLE);
						break;
					case 2:
						dropDownListView.performDropDownSelected(item, ItemDropDownAction.PLAY_NEXT);
						break;
					case 3:
						dropDownListView.performDropDownSelected(item, ItemDropDownAction.ADD_TO_UP_NEXT);
						break;
					}
				}
     	   
            });
            
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
         		   context, R.array.play_list_spinner, android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.dropDownButton.setAdapter(spinnerAdapter);
            
            // Visibility is decided only when the row is inflated; while the library reports
            // up-next support the button is hidden, and recycled rows keep that setting.
            if (LibraryInformation.getInstance().hasUpNext())
         	   holder.dropDownButton.setVisibility(View.GONE);
            else
         	   holder.dropDownButton.setVisibility(View.VISIBLE);
            
            rowView.setTag(holder);
        } 
        holder = (ViewHolder) rowView.getTag();
        GeniusMixPlaylist playlist = (GeniusMixPlaylist)playlists.get(position);
        
        if (playlist.isAlbumArtworkLoaded(listView) != LoadState.LOADED) {
			// Uses the list_view_artwork_size resource and the icon view id for this row layout.
			int size = context.getResources().getInteger(R.integer.list_view_artwork_size);
			playlist.loadAlbumArtwork(position, size, R.id.icon, listView);
		}
        
        holder.imgArtwork.setImageBitmap(playlist.getAlbumArtwork(listView));
        holder.lblName.setText(playlist.getName());
        // The description's ",,," separators become ", " (for example "A,,,B" shows as "A, B"),
        // prefixed by the based_on_music_by string and a space.
        holder.lblDescripion.setText(context.getResources().getString(R.string.based_on_music_by) + " " + playlist.getDescription().replace(",,,", ", "));
        holder.dropDownButton.setTag(playlist);
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
        
        return rowView;
    }
    
    static class ViewHolder {
    	public ImageView imgArtwork;
    	public TextView lblName, lblDescripion;
    	public View highlightView;
    	public ImageWithDropDown dropDownButton;
    }
}
