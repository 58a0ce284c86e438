/*
 * Binds a list of songs to rows that show the song name, an artist/album line, a playing
 * indicator, a highlight and an action drop-down. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, then fills it from the song at that position and from the
 * shared player session. setupSongSpinner chooses one of four menu variants from the library state
 * and the song. Each variant installs a click listener that maps the chosen menu position to an
 * ItemDropDownAction and hands it to the list view. The list view given to the constructor must
 * implement IListViewWithDropDowns, because each click casts it to that interface.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrelin.library.ui.components.IListViewWithDropDowns;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.library.ui.components.helpers.ItemsDisplayerHighlightHelper;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class SimplePlaylistSongAdapter extends ArrayAdapter<Song> {
	// Vars
    protected List<Song> songs = null;

	protected Context context = null;
    /**
     * Used only inside the drop-down click listeners, where it is cast to IListViewWithDropDowns
     * at click time.
     */
    protected AbsListView listView = null;
    /**
     * Passed with each row position to the highlight helper, which sets that row's highlight
     * colour.
     */
    protected ItemsDisplayer mediaDisplayer = null;

	// Constructor
	public SimplePlaylistSongAdapter(Context context, ItemsDisplayer mediaDisplayer,
									 AbsListView listView, List<Song> songs) {
		// The resource id is 0 because getView inflates its own layout and never uses the base
		// class's row creation.
		super(context, 0, songs);
		
		this.mediaDisplayer = mediaDisplayer;
		this.songs = songs;
        this.listView = listView;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the view
        View rowView = convertView;

        // Check to see if we need to create it
        if (rowView == null) {
            // Get the actual row view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simple_playlist_song_row, null);
            
            // Set up holder
            ViewHolder holder = new ViewHolder();

            // Save the text view
            holder.lblSongName = (TextView) rowView.findViewById(R.id.lblSongName);

            // Save the info view
            holder.lblSongInfo = (TextView) rowView.findViewById(R.id.lblSongInfo);

            // Set the playing loader
            holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
            
            // Set the highlight view
            holder.highlightView = rowView.findViewById(R.id.highlightArea);
            
            // Set up the drop down box
            holder.spinner = (ImageWithDropDown) rowView.findViewById(R.id.spinner);
            // A focusable child inside a list row can take clicks away from the row itself, so the
            // drop-down is made non-focusable to keep row clicks working.
            holder.spinner.setFocusable(false);

            ListViewItemDropDownHelper.setUpDropDownForListView(holder.spinner);

            // Save the holder
            rowView.setTag(holder);
        }

        // The holder is always present here, because every newly inflated row gets its tag set
        // above before it can be recycled.
        Song curItem = songs.get(position);
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Set the name
        holder.lblSongName.setText(curItem.getName());

        // Set up the spinner
        holder.spinner.setTag(curItem);
        // The spinner's tag is set to the current song before its menu is rebuilt. The listeners
        // read the song from the tag at click time, so a recycled row acts on the song it shows
        // now, not the one it showed when the listener was made.
        setupSongSpinner(holder, curItem);

        // Set the info
        holder.lblSongInfo.setText(TextHelper.getSongInfoText(curItem.getArtistName(), curItem.getAlbumName()));

        // See if the play indicator needs to show
        PlayerSession session = LibraryInformation.getInstance().getPlayerSession();

        // Only the session's current item shows the indicator, which is set to playing or not from
        // the player state.
        if (session.isCurrentItem(curItem)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(session.getPlayerStatus() == PlayerState.PLAYING);
        } else {
            // This reset is needed because rows are recycled; without it, a reused row could keep
            // the indicator from an earlier song.
            holder.indicator.setVisibility(View.GONE);
        }
        
        // Set the highlight color
        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);
		
		// Return the row
		return rowView;
	}

	/**
	 * Runs on every bind, so the menu follows the library state at that moment. With up next and a
	 * radio database, a song that supports a genius seed gets five entries, and any other song
	 * gets four. With up next but no radio database, songs get three entries. Without up next,
	 * they get a single rate entry.
	 */
	private void setupSongSpinner(final ViewHolder viewHolder, Song song) {
        // Show the spinner
        viewHolder.spinner.setVisibility(View.VISIBLE);

        // Handle based on the current version of the list
        ArrayAdapter<CharSequence> spinnerAdapter = null;

        // See if we have up next
        if (LibraryInformation.getInstance().hasUpNext()) {
            // Enable the spinner
            viewHolder.spinner.setVisibility(View.VISIBLE);

            // See if this is the radio
            boolean hasRadio = LibraryInformation.getInstance().getTunesRadioDatabase() != null;

            // For example, with up next and a radio database present, a song whose
            // isSupportsGeniusSeed is false falls through to the four-entry radio menu.
            if (hasRadio && song.isSupportsGeniusSeed()) {
                spinnerAdapter = setupUpNextWithRadioAndGeniusSpinner(viewHolder);
            } else if (hasRadio) {
                spinnerAdapter = setupUpNextWithRadioSpinner(viewHolder);
            } else {
                spinnerAdapter = setupUpNextSpinner(viewHolder);
            }
        } else {
            // Reached whenever the library has no up next, whatever the radio database and song
            // flags are.
            spinnerAdapter = setupOldSpinner(viewHolder);
        }

        // Handle the drop down styling
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set the adapter
        viewHolder.spinner.setAdapter(spinnerAdapter);
    }

    /**
     * The listener is replaced on every bind, so only the variant chosen last for this row handles
     * clicks.
     */
    private ArrayAdapter<CharSequence> setupUpNextWithRadioAndGeniusSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast happens at each click, so a list view that does not implement the
                // interface fails only when a menu item is picked.
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                Song song = (Song) viewHolder.spinner.getTag();

                // Positions 0 to 4 must follow the order of the
                // song_spinner_with_radio_and_genius_playlist array. There is no default case, so
                // any other position does nothing.
                switch (position) {
                    case 0:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG);
                        break;
                    case 3:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_STATION_FROM_SONG);
                        break;
                    case 4:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        // Return the adapter
        return ArrayAdapter.createFromResource(context, R.array.song_spinner_with_radio_and_genius_playlist, android.R.layout.simple_spinner_item);
    }

    /**
     * The same as the genius variant but without the genius playlist entry, so station creation
     * moves to 2 and rating to 3.
     */
    private ArrayAdapter<CharSequence> setupUpNextWithRadioSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                Song song = (Song) viewHolder.spinner.getTag();

                // The case order must match the song_spinner_with_radio array entries.
                switch (position) {
                    case 0:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_STATION_FROM_SONG);
                        break;
                    case 3:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        // Return the adapter
        return ArrayAdapter.createFromResource(context, R.array.song_spinner_with_radio, android.R.layout.simple_spinner_item);
    }

    /**
     * Three actions with no radio or genius entries, so rating sits at position 2 to match the
     * song_spinner array.
     */
    private ArrayAdapter<CharSequence> setupUpNextSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                Song song = (Song) viewHolder.spinner.getTag();

                switch (position) {
                    case 0:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT);
                        break;
                    case 1:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT);
                        break;
                    case 2:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        // Return the adapter
        return ArrayAdapter.createFromResource(context, R.array.song_spinner, android.R.layout.simple_spinner_item);
    }

    /**
     * Used when there is no up next; the old_song_spinner menu offers only rating, at position 0.
     */
    private ArrayAdapter<CharSequence> setupOldSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                Song song = (Song) viewHolder.spinner.getTag();

                // Every position other than 0 is ignored.
                switch (position) {
                    case 0:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        // Return the adapter
        return ArrayAdapter.createFromResource(context, R.array.old_song_spinner, android.R.layout.simple_spinner_item);
    }
	
    /**
     * Caches the views found once per inflated row, so rebinding a recycled row needs no more
     * findViewById lookups.
     */
    static class ViewHolder {
    	public TextView lblSongName;
    	public TextView lblSongInfo;
        private PlayingIndicator indicator;
    	public View highlightView;
        public ImageWithDropDown spinner;
    }
}
