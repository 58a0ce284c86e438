/*
 * Holds one artist with album and song counts from a server response, a summary line built from
 * those counts, and the albums and songs loaded later. setAlbums gives each album a sort header by
 * walking the header list alongside the albums. setSongs files each song under an album found by
 * the song's album persistent id. Albums and songs link back to this artist as they are added.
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

public class Artist extends LibraryNamedWithArtworkObject {

	private int albumCount = 0;
	private int totalSongs = 0;
	
	/**
	 * Albums and songs stay null until setAlbums or setSongs runs, so getAlbum or getSong throws a
	 * NullPointerException before then.
	 */
	private List<Album> albums = null;
	private Map<Long, Album> albumsMap = null;
	
	private List<Song> songs = null;
	private Map<Long, Song> songsMap = null;

	private String songSorting = "album";
	
	private String info = null;
	
	private Genre genre = null;
	
	private String header = "";

	public Artist(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		albumCount = lro.getInt("agac");
		totalSongs = lro.getInt("mimc");

		// we usualy pull this from the sorting, but if we need it at a bare minimum it will just be the name
		header = name;
		
		StringBuffer sb = new StringBuffer();
		
		// Counts of zero and one both take the singular form. For example, 0 albums and 5 songs
		// gives the album_lower text, a comma, then the songs_lower text.
		if(albumCount <= 1)
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.album_lower), albumCount));
		else
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.albums_lower), albumCount));
		
		sb.append(", ");
		
		if(totalSongs <= 1)
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.song_lower), totalSongs));
		else
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.songs_lower), totalSongs));
		
		info = sb.toString();
	}
	
	@Override
	protected String getGroupType() {
		return "artist";
	}
	
	@Override
	public boolean shouldStretchArtwork() {
		return true;
	}
	
	public int getAlbumCount() {
		return albumCount;
	}
	
	public int getTotalSongs() {
		return totalSongs;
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
		
		// A location of -1 marks that there are no sort headers. In that case the default
		// SortHeaderInfo supplies every album's header and the counting below is skipped.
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
			album.setArtist(this);
			
			albums.add(album);
			albumsMap.put(album.getPersistentId(), album);
			
			// save retrieval of sort info
			if(sortHeaderLocation >= 0) {
				internalHeaderLocation++;
				
				// getMaxHeaderLocation acts as the number of albums under the current header. With
				// headers sized 2 and 3, albums 0 and 1 take the first header and albums 2 to 4
				// take the second. Once the list runs out, later albums keep the last header.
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
	
	public List<Song> getSongs() {
		return songs;
	}
	
	public Song getSong(long persistentId) {
		return songsMap.get(persistentId);
	}

	public void setSongs(List<LibraryResponse.LibraryResponseObject> songsList, String songSorting) {
		this.songSorting = songSorting;
		songs = new ArrayList<>();
		songsMap = new HashMap<>();
		
		// Creates the album collections when setAlbums has not run, so the lookup below still
		// works.
		if(albums == null) {
			albums = new ArrayList<>();
			albumsMap = new HashMap<>();
		}
		
		for(LibraryResponse.LibraryResponseObject lro : songsList) {
			Song song = new Song(lro);
			
			songs.add(song);
			songsMap.put(song.getPersistentId(), song);
			
			song.setArtistLocation(songs.size() - 1);
			
			// An album id that is not in albumsMap gets a placeholder Album carrying only that
			// persistent id, linked to this artist.
			Album album = albumsMap.get(song.getAlbumPersistentId());
			
			if(album == null) {
				album = new Album();
				album.persistentId = song.getAlbumPersistentId();
				album.setArtist(this);
			}
			
			album.addSong(song);
			
			// This runs after addSong, which copies the album's artist onto the song, so the song
			// ends up pointing at this artist whichever album it joined.
			song.setArtist(this);
		}
	}

	public String getSongSorting() {
		return songSorting;
	}

	public Genre getGenre() {
		return genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}
	
	@Override
	public String getHeader(boolean ignoreTheAndA) {
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	public String getInfo() {
		return info;
	}

}
