/*
 * Binds songs to list rows showing name, artist, album and duration, a playing indicator for the
 * session's current item, and a per-row drop-down menu. Each bind rebuilds the menu from library
 * capabilities: up-next support, a Tunes Radio database and the song's Genius seed support, or
 * else whether the play queue is editable. Every menu variant installs a listener that maps the
 * tapped position to an ItemDropDownAction code and hands it, with the song, to the list view,
 * which must implement IListViewWithDropDowns for the cast to succeed. The row's current song
 * rides on the spinner tag so a listener on a recycled row acts on the song bound now.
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
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.ui.components.PlayingIndicator;
import com.ixrelin.retune.ui.components.helpers.ListViewItemDropDownHelper;

import java.util.List;

public class AdvancedSongAdapter extends ArrayAdapter<Song> {

	protected List<Song> songs = null;
	protected AbsListView listView = null;
	protected Context context = null;
	
	public AdvancedSongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Song> songs) {
		super(context, 0,songs);
		
		this.songs = songs;
		this.listView = listView;
		this.context = context;
	}

	/**
	 * Inflates and wires a row only when none is recycled; every bind then refreshes the menu,
	 * labels and playing indicator.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
 
        if ( rowView == null )
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.advanced_song_row, null);
 
            ViewHolder songHolder = new ViewHolder();
            songHolder.lblSongName = (TextView) rowView.findViewById(R.id.lblSongName);
            songHolder.lblArtistName = (TextView) rowView.findViewById(R.id.lblArtistName);
            songHolder.lblAlbumName = (TextView) rowView.findViewById(R.id.lblAlbumName);
            songHolder.lblSongTime = (TextView) rowView.findViewById(R.id.lblSongTime);
            songHolder.indicator = (PlayingIndicator) rowView.findViewById(R.id.indicator);
            songHolder.spinner = (ImageWithDropDown) rowView.findViewById(R.id.spinner);
            // A focusable child inside a list row keeps the row itself from getting clicks, so the
            // drop-down is made non-focusable.
            songHolder.spinner.setFocusable(false);
            ListViewItemDropDownHelper.setUpDropDownForListView(songHolder.spinner);

            
            rowView.setTag(songHolder);
        }
        
        Song song = songs.get(position);
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Runs on each bind, replacing the recycled row's listener and entries so the menu matches
        // library state at bind time.
        setupSpinnerWithSong(holder, song);

    	holder.lblSongName.setText(song.getName());
    	holder.lblArtistName.setText(song.getArtistName());
    	holder.lblAlbumName.setText(song.getAlbumName());
    	holder.lblSongTime.setText(TimeFormatter.millisecondsToString(song.getSongTime()));
    		
    	// The listener reads the song from this tag at tap time, so it must be set on every bind.
    	holder.spinner.setTag(song);
    		
        PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession();
        // Only the session's current item shows the indicator; its playing flag is true only for
        // the PLAYING state, so paused shows the indicator as not playing.
        if ( playerSession.isCurrentItem(song) )
        {
        	holder.indicator.setVisibility(View.VISIBLE);
        	holder.indicator.setPlaying(playerSession.getPlayerStatus() == PlayerState.PLAYING);
        }
        else
        	holder.indicator.setVisibility(View.GONE);
        	
        return rowView;

    }
	/**
	 * Picks one of four menu variants and attaches its entries; every branch assigns an adapter,
	 * so the final calls never see null.
	 */
	private void setupSpinnerWithSong(ViewHolder viewHolder, Song song) {
		ArrayAdapter<CharSequence> adapter = null;
		
		viewHolder.spinner.setVisibility(View.VISIBLE);
		
        if ( LibraryInformation.getInstance().hasUpNext() )
        {	 
        	viewHolder.spinner.setVisibility(View.VISIBLE);
    
        	// A non-null Tunes Radio database is what counts as having an account here.
        	boolean hasTunesRadioAccount = LibraryInformation.getInstance().getTunesRadioDatabase() != null;
        	
        	// Example: with up next, an account and a song that can seed Genius, the five-entry
        	// menu is used; the same setup with a song that cannot seed gets the four-entry radio
        	// menu.
        	if ( hasTunesRadioAccount && song.isSupportsGeniusSeed() )
				//with Tunes Radio and a song that can seed Genius, also offer the Genius playlist entry
				adapter = this.setupUpNextWithRadioAndGenusSpinner(viewHolder);	
			else if ( hasTunesRadioAccount )
				adapter = this.setupUpNextWithRadioSpinner(viewHolder);
			else
        	{
				adapter  = setupUpNextSpinner(viewHolder);
        	}
        }
        else
        {
        	adapter = this.setupOldSongSpinner(viewHolder);
        }
        
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.spinner.setAdapter(adapter); 
        
	}
	
    /**
     * Positions 0 to 4 map to play next, add to up next, Genius playlist, station and rate; this
     * order must match the entries of the string array created below, and other positions do
     * nothing.
     */
    private ArrayAdapter<CharSequence> setupUpNextWithRadioAndGenusSpinner(final ViewHolder viewHolder) {
		
    	viewHolder.spinner.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					Song song = (Song) viewHolder.spinner.getTag();
					
					switch(position) {
						case 0: dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT); break;	
						case 1: dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT); break;
						case 2: dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_GENIUS_PLAYLIST_FROM_SONG); break;
						case 3: dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_STATION_FROM_SONG); break;
						case 4: dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE); break;
						default:break; 
					}
					
				}
			} );
    	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( context,  R.array.song_spinner_with_radio_and_genius_playlist, android.R.layout.simple_spinner_item );
		return adapter;
	}
	
	    /**
	     * Positions 0 to 3 map to play next, add to up next, station and rate, matching the order
	     * of the song_spinner_with_radio entries.
	     */
	    private ArrayAdapter<CharSequence> setupUpNextWithRadioSpinner(final ViewHolder viewHolder) {
		
		viewHolder.spinner.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
				Song song = (Song) viewHolder.spinner.getTag();
				
				switch(position) {
					case 0: dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT); break;	
					case 1: dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT); break;
					case 2: dropDownListView.performDropDownSelected(song, ItemDropDownAction.CREATE_STATION_FROM_SONG); break;
					case 3: dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE); break;
					default:break; 
				}
				
			}
		} );
	
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( context,  R.array.song_spinner_with_radio, android.R.layout.simple_spinner_item );
		return adapter;
	}
	
	/**
	 * Positions 0 to 2 map to play next, add to up next and rate, matching the song_spinner
	 * entries.
	 */
	private ArrayAdapter<CharSequence> setupUpNextSpinner(final ViewHolder viewHolder) {
		
			viewHolder.spinner.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					Song song = (Song) viewHolder.spinner.getTag();
					
					switch(position) {
						case 0: dropDownListView.performDropDownSelected(song, ItemDropDownAction.PLAY_NEXT); break;	
						case 1: dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_UP_NEXT); break;
						case 2: dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE); break;
						default:break; 
					}
					
				}
			} );

		
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( context,  R.array.song_spinner, android.R.layout.simple_spinner_item );
			return adapter;
	}
	
    /**
     * Used when the library has no up next: with an editable play queue, position 0 adds to the
     * queue and 1 rates; without one, the single entry at position 0 rates.
     */
    protected ArrayAdapter<CharSequence> setupOldSongSpinner(final ViewHolder songHolder) {
		
		
    	if ( LibraryInformation.getInstance().hasEditablePlayQueue() )
		{
			songHolder.spinner.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					Song song = (Song) songHolder.spinner.getTag();
					
					switch(position) {
						case 0: dropDownListView.performDropDownSelected(song, ItemDropDownAction.ADD_TO_PLAY_QUEUE); break;	
						case 1: dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE); break;
						default:break; 
					}
					
				}
			} );
		
			return ArrayAdapter.createFromResource( context,  R.array.old_song_spinner_with_queue, android.R.layout.simple_spinner_item );
		}
		else
		{
			songHolder.spinner.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					IListViewWithDropDowns dropDownListView = (IListViewWithDropDowns) listView;
					Song song = (Song) songHolder.spinner.getTag();
					
					switch(position) {
						case 0: dropDownListView.performDropDownSelected(song, ItemDropDownAction.RATE); break;	
						default:break; 
					}
					
				}
			} );
			
			return ArrayAdapter.createFromResource( context,  R.array.old_song_spinner, android.R.layout.simple_spinner_item );
		}
	}
	
	/**
	 * Child views cached once per inflated row; the spinner also carries the bound song as its
	 * tag.
	 */
	static class ViewHolder
    {
        public TextView lblSongName;
        public TextView lblArtistName;
        public TextView lblAlbumName;
        public TextView lblSongTime;
        public ImageWithDropDown spinner;
        private PlayingIndicator indicator;
    }
	
}
