/*
 * Holds one album of the library: its artist name, song count and total time come from a server
 * response object, and its songs are attached later. Songs arrive either all at once through
 * setSongs or one at a time through addSong, which Artist and Composer call. Each song gets links
 * back to this album and to its artist, plus its index in the list. The owning objects in this
 * package set the artist, genre and composer links from outside.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Album extends LibraryNamedWithArtworkObject {
	
	private int totalSongs = 0;
	private int totalTime = 0;
	private String artistName = "";
	
	/**
	 * Both stay null until setSongs or the first addSong call, so getSongs returns null and
	 * getSong throws a NullPointerException before then.
	 */
	private List<Song> songs = null;
	private Map<Long, Song> songsMap = null;
	
	private String songSorting = "album";
	
	private Artist artist = null;
	private Genre genre = null;
	private Composer composer = null;
	
	private String info = "";
	
	// holds the sort header shown for the album in sorted lists
	private String header = "";

	/**
	 * Builds a placeholder album with no response object, named by the localized unknown-album
	 * string.
	 */
	Album() {
		name = RetuneApplication.getAppContext().getString(R.string.unknown_album);
	}
	
	public Album(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		artistName = lro.getString("asaa");
		totalTime = lro.getInt("astm");
		totalSongs = lro.getInt("mimc");
		
		// Only counts above one take the plural string: 0 and 1 both use song_lower, while 3 uses
		// songs_lower.
		info = totalSongs > 1 ? 
				RetuneApplication.getAppContext().getString(R.string.songs_lower, totalSongs) :
					RetuneApplication.getAppContext().getString(R.string.song_lower, totalSongs);
	}
	
	@Override
	protected String getGroupType() {
		return "albums";
	}
	
	@Override
	public boolean shouldStretchArtwork() {
		return true;
	}
	
	void addSong(Song song) {
		if(songs == null) {
			songs = new ArrayList<>();
			songsMap = new HashMap<>();
		}
		
		song.setArtist(artist);
		song.setAlbum(this);
		
		songs.add(song);
		songsMap.put(song.getPersistentId(), song);
		
		// The album location is the index just appended, so the first song gets 0. A repeated
		// persistent id adds a second list entry, while the map keeps only the later song.
		song.setAlbumLocation(songs.size() - 1);
	}
	
	public String getArtistName() {
		return artistName;
	}
	
	public int getTotalSongs() {
		return totalSongs;
	}
	
	public int getTotalTime() {
		return totalTime;
	}
	
	public Artist getAritst() {
		return artist;
	}

	void setArtist(Artist artist) {
		this.artist = artist;
	}
	
	public Genre getGenre() {
		return genre;
	}

	void setGenre(Genre genre) {
		this.genre = genre;
	}
	
	public Composer getComposer() {
		return composer;
	}

	void setComposer(Composer composer) {
		this.composer = composer;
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
			addSong(song);
		}
	}

	public String getSongSorting() {
		return songSorting;
	}
	
	public String getInfo() {
		return info;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		// Because header starts as an empty string, the first-letter fallback applies only after
		// setHeader(null).
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
}
