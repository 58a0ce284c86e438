/*
 * Renders each Song as a list row with its name, an artist/album info line, a playing indicator, a
 * highlight area and a drop-down of song actions. getView builds or reuses a row, caches its child
 * views in a ViewHolder kept as the row's tag, and then binds the song at that position.
 * setupSongSpinner picks one of four menu builders from the library's Up Next and radio state and
 * the song's genius-seed support. Each builder installs a click listener that turns the chosen
 * menu position into an action passed to the list view, reading the song from the spinner's tag
 * set in getView.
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

/**
 * The simple song adapter is an adapter that is used to display songs in a simple list.
 */

public class SimpleSongAdapter extends ArrayAdapter<Song> {
	/**
	 * The same list reference passed to the ArrayAdapter constructor; getView reads rows from it
	 * by position.
	 */
	protected List<Song> songs = null;
	protected Context context = null;
	/**
	 * Every drop-down click listener casts this to IListViewWithDropDowns, so the list view given
	 * to the constructor must implement that interface or a selection throws ClassCastException.
	 */
	protected AbsListView listView = null;
    /**
     * Passed with the row position to the highlight helper on every bind.
     */
    protected ItemsDisplayer mediaDisplayer = null;

	/**
	 * Holds the row's child views so that recycled rows skip the findViewById lookups; one
	 * instance is stored as each inflated row's tag.
	 */
	static class ViewHolder {
		public TextView lblSongName;
		public TextView lblSongInfo;
		public ImageWithDropDown spinner;
		public View highlightView;
		private PlayingIndicator indicator;
	}

    /**
     * Constructs a new simple song adapter.
     * @param context the context of the page (or activity) in which this adapter is being utilized.
     * @param mediaDisplayer an ItemsDisplayer that should be used with this adapter. It is used
     *                       to update the highlight color of the rows.
     * @param listView the list view that the adapter will be scrolling over
     * @param songs the list of songs for this adapter to interact with.
     */
	public SimpleSongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Song> songs) {     super(context, 0, songs);
		 this.mediaDisplayer = mediaDisplayer;
		 this.songs = songs;
		 this.listView = listView;
		 this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		SimpleSongAdapter.ViewHolder holder;
		if (rowView == null) {
			// Row wasn't recycled
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_song_row, null);
			holder = new SimpleSongAdapter.ViewHolder();
			holder.lblSongName = (TextView) rowView.findViewById(R.id.lblSongName);
			holder.lblSongInfo = (TextView) rowView.findViewById(R.id.lblSongInfo);
             holder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
			 holder.highlightView = rowView.findViewById(R.id.highlightArea);
			holder.spinner = (ImageWithDropDown) rowView.findViewById(R.id.spinner);
            // Stops the drop-down from taking focus, so the row itself can still receive the
            // list's item clicks.
            holder.spinner.setFocusable(false);

            ListViewItemDropDownHelper.setUpDropDownForListView(holder.spinner);

			// The holder is stored once per inflated row and read back below for both new and
			// recycled rows.
			rowView.setTag(holder);
		}
		final Song song = songs.get(position);
		holder = (SimpleSongAdapter.ViewHolder) rowView.getTag();

        // The menu is rebuilt on every bind, not only on inflation, because it depends on the
        // current library state and on this song's genius-seed support, and either can differ for
        // the next song shown in a recycled row.
        setupSongSpinner(holder, song);

		holder.lblSongName.setText(song.getName());
		holder.lblSongInfo.setText(TextHelper.getSongInfoText(song.getArtistName(), song.getAlbumName()));

		// The listeners read this tag when clicked, not when built, so a recycled row always acts
		// on the song it currently shows.
		holder.spinner.setTag(song);

		// The indicator appears only on the session's current item, animated as playing or shown
		// as paused according to the player status; every other row hides it with GONE.
		PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
		if (playerSession.isCurrentItem(song)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
		} else {
			holder.indicator.setVisibility(View.GONE);
		}

        ItemsDisplayerHighlightHelper.updateHighlightColor(holder.highlightView, mediaDisplayer, position);

		return rowView;
	}

	/**
	 * Example: with Up Next available, a radio database present and a song that is not a genius
	 * seed, the radio builder runs and gives four entries: play next, add to Up Next, create
	 * station, rate.
	 */
	private void setupSongSpinner(final ViewHolder viewHolder, final Song song) {
        viewHolder.spinner.setVisibility(View.VISIBLE);

        ArrayAdapter<CharSequence> adapter = null;
        if (LibraryInformation.getInstance().hasUpNext()) {
            viewHolder.spinner.setVisibility(View.VISIBLE);

            // Radio counts as enabled only when the library holds a non-null radio database.
            boolean tunesRadioEnabled = LibraryInformation.getInstance().getTunesRadioDatabase() != null;
            if (tunesRadioEnabled && song.isSupportsGeniusSeed()) {
                adapter = setupSongUpNextWithRadiAndGeniusoSpinner(viewHolder);
            } else if (tunesRadioEnabled) {
                adapter = setupSongUpNextWithRadioSpinner(viewHolder);
            } else {
                adapter = setupSongUpNextSpinner(viewHolder);
            }

        } else {
            adapter = setupOldSongSpinner(viewHolder);
        }
        // Every branch above assigns an adapter, so it is never null here; the same drop-down row
        // layout is used for all four menus.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.spinner.setAdapter(adapter);
	}

    /**
     * Five entries, positions 0 to 4. Their order must match the entries of
     * song_spinner_with_radio_and_genius_playlist, since the switch maps raw positions to actions,
     * and a position with no case does nothing.
     */
    private ArrayAdapter<CharSequence> setupSongUpNextWithRadiAndGeniusoSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The cast happens at click time, so a list view of the wrong type fails only when
                // an entry is chosen.
                IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
                Song song = (Song) viewHolder.spinner.getTag();
                // Maps the drop-down entry to the action id handled by the list view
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

        // The string array loaded here supplies the visible labels; the switch above gives their
        // meaning by index alone.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.song_spinner_with_radio_and_genius_playlist, android.R.layout.simple_spinner_item);
        return adapter;
    }


    /**
     * Four entries: the genius entry is absent, so create station moves to position 2 and rate to
     * 3, matching song_spinner_with_radio.
     */
    private ArrayAdapter<CharSequence> setupSongUpNextWithRadioSpinner(final ViewHolder viewHolder) {
        viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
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
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_STATION_FROM_SONG);
                        break;
                    case 3:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.song_spinner_with_radio, android.R.layout.simple_spinner_item);
        return adapter;
    }

	/**
	 * Three entries for Up Next without radio: play next, add to Up Next and rate, matching
	 * song_spinner.
	 */
	private ArrayAdapter<CharSequence> setupSongUpNextSpinner(final ViewHolder viewHolder) {
		viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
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

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.song_spinner, android.R.layout.simple_spinner_item);
		return adapter;
	}

	/**
	 * Used when the library has no Up Next; only position 0, rate, has an action.
	 */
	private ArrayAdapter<CharSequence> setupOldSongSpinner(final ViewHolder viewHolder) {
		viewHolder.spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				Song song = (Song) viewHolder.spinner.getTag();
                switch (position) {
                    case 0:
                        dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE);
                        break;
                }
			}
		});

		// Any extra entry in old_song_spinner would appear in the menu but do nothing when chosen,
		// because the switch handles only position 0.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.old_song_spinner, android.R.layout.simple_spinner_item);
		return adapter;
	}

}
