/*
 * Holds one composer, known only by name, with the albums and songs loaded for it. setAlbums gives
 * each album a sort header by walking the header list alongside the albums. setSongs links each
 * song to this composer and files it under the album whose persistent id the song carries. Songs
 * and albums keep links back to this composer and record their positions.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Composer extends LibraryNamedObject {
	
	private String header = "";
	
	/**
	 * All four stay null until setAlbums or setSongs runs, so getAlbum and getSong throw a
	 * NullPointerException before then.
	 */
	private List<Album> albums = null;
	private Map<Long, Album> albumsMap = null;
	
	private List<Song> songs = null;
	private Map<Long, Song> songsMap = null;
	
	private String songSorting = "album";
	
	public Composer(String name) {
		this.name = name;
	}
	
	public List<Song> getSongs() {
		return songs;
	}
	
	public Song getSong(long persistentId) {
		return songsMap.get(persistentId);
	}
	
	public void setSongs(List<LibraryResponse.LibraryResponseObject> songsList, String sorting) {
		songs = new ArrayList<>();
		songsMap = new HashMap<>();
		
		songSorting = sorting;
		
		for(LibraryResponse.LibraryResponseObject lro : songsList) {
			Song song = new Song(lro);
			
			songs.add(song);
			songsMap.put(song.getPersistentId(), song);
			
			song.setComposer(this);
			song.setComposerLocation(songs.size() - 1);
			
			// Albums are looked up in albumsMap, which only setAlbums creates, so setAlbums must
			// run first. An unknown album id gets a placeholder Album with only that id set.
			Album album = albumsMap.get(song.getAlbumPersistentId());
			
			if(album == null) {
				album = new Album();
				album.persistentId = song.getAlbumPersistentId();
				album.setComposer(this);
			}
			
			album.addSong(song);
		}
	}
	
	public String getSongSorting() {
		return songSorting;
	}
	
	public List<Album> getAlbums() {
		return albums;
	}
	
	public Album getAlbum(long persistentId) {
		return albumsMap.get(persistentId);
	}
	
	public void setAlbums(List<LibraryResponse.LibraryResponseObject> albumsList, List<LibraryResponse.LibraryResponseObject> sortHeaders) {
		albums = new ArrayList<>();
		albumsMap = new HashMap<>();

		// A value of -1 means there are no headers. The default SortHeaderInfo then labels every
		// album and the counting below is skipped.
		int sortHeaderLocation = -1;
		SortHeaderInfo currentHeader = new SortHeaderInfo();
		int internalHeaderLocation = 0;

		if(sortHeaders.size() > 0) {
			sortHeaderLocation = 0;
			currentHeader = new SortHeaderInfo(sortHeaders.get(sortHeaderLocation));
		}

		for(LibraryResponse.LibraryResponseObject lro : albumsList) {
			Album album = new Album(lro);
			
			album.setHeader(currentHeader.getHeader());
			
			album.setIndex(albums.size());
			
			albums.add(album);
			albumsMap.put(album.getPersistentId(), album);
			
			album.setComposer(this);

			// save retrieval of sort info
			if(sortHeaderLocation >= 0) {
				internalHeaderLocation++;

				// Moves to the next header after getMaxHeaderLocation albums. Past the last
				// header, the remaining albums keep the last one.
				if(internalHeaderLocation >= currentHeader.getMaxHeaderLocation()) {
					sortHeaderLocation++;

					if(sortHeaderLocation < sortHeaders.size()) {
						internalHeaderLocation = 0;
						currentHeader = new SortHeaderInfo(sortHeaders.get(sortHeaderLocation));
					}
				}
			}
		}
	}

	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
}
