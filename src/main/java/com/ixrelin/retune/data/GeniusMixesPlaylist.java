/*
 * Container playlist that collects its genius mix child playlists in the order they are added.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;

public class GeniusMixesPlaylist extends Playlist {
	public GeniusMixesPlaylist(LibraryResponse.LibraryResponseObject libraryObjectResponse){
		super(libraryObjectResponse);
	}

	/**
	 * Creates the list lazily and sets each playlist's index to its position before appending,
	 * giving 0, 1, 2 in call order.
	 */
	public void addGeniusMixPlaylist(Playlist playlist){
		if(this.playlists == null){
			this.playlists = new ArrayList<Playlist>();
		}
		
		playlist.setIndex(this.playlists.size());
		this.playlists.add(playlist);
	}
}
