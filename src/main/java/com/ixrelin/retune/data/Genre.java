/*
 * Holds one genre's albums, artists and songs, each as a list in response order plus a map keyed
 * by persistent id, all linked back to this genre. The maps stay null until their setter runs, so
 * lookups need the matching setter called first. setSongs looks up albums in albumsMap, so
 * setAlbums has to run before it. Artists and albums get section headers by walking the header
 * responses alongside the items.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Genre extends LibraryNamedObject{
	/**
	 * getHeader only falls back to a first-character header when this is null, so the empty
	 * default is returned as is.
	 */
	private String header = "";
	private List<Album> albums = null;
	private Map<Long, Album> albumsMap = null;
	private List<Artist> artists = null;
	private Map<Long, Artist> artistsMap = null;
	private List<Song> songs = null;
	private Map<Long, Song> songsMap = null;
	/**
	 * Replaced by whatever sort order is passed to setSongs.
	 */
	private String songSorting = "album";
	
	public Genre(String name){
		this.name = name;
	}
	
	public List<Song> getSongs() {
		return songs;
	}
	public Song getSong(long id){
		return songsMap.get(id);
	}
	public void setSongs(List<LibraryResponse.LibraryResponseObject> songResponse, String songSorting) {
		this.songs = new ArrayList<Song>();
		this.songsMap = new HashMap<Long, Song>();
		
		this.songSorting = songSorting;
		
		for(LibraryResponse.LibraryResponseObject songObject : songResponse){
			Song song = new Song(songObject);
			this.songs.add(song);
			this.songsMap.put(song.getPersistentId(), song);
			song.setGenre(this);
			// The genre location is the song's index in this genre's song list.
			song.setGenreLocation(this.songs.size() - 1);
			
			// Add the song to the correct album
			Album album = this.albumsMap.get(song.getAlbumPersistentId());
			if(album == null){
				// The new Album takes the song and is linked to this genre, but is not stored in
				// albums or albumsMap.
				album = new Album();
				album.persistentId = song.getAlbumPersistentId();
				album.setGenre(this);
			}
			album.addSong(song);
		}
	}
	public String getSongSorting() {
		return this.songSorting;
	}
	
	public List<Artist> getArtists() {
		return artists;
	}
	public Artist getArtist(long id){
		return artistsMap.get(id);
	}
	public void setArtists(List<LibraryResponse.LibraryResponseObject> artistResponse, List<LibraryResponse.LibraryResponseObject> headerResponses) {
		this.artists = new ArrayList<Artist>();
		this.artistsMap = new HashMap<Long, Artist>();

		// Each header covers getMaxHeaderLocation items; if the first allows 3, artists 0 to 2 get
		// its header and artist 3 starts the next. Once the headers run out, the last one stays on
		// the remaining artists. With no headers, every artist gets the empty SortHeaderInfo's
		// header and counting is skipped.
		int currentHeaderIndex = -1;
		int headerLocation = 0;
		SortHeaderInfo currentHeader = new SortHeaderInfo();
		if(headerResponses.size() > 0){
			currentHeaderIndex = 0;
			currentHeader = new SortHeaderInfo(headerResponses.get(currentHeaderIndex));
		}
		
		for(LibraryResponse.LibraryResponseObject artistObject : artistResponse){
			Artist artist = new Artist(artistObject);
			artist.setHeader(currentHeader.getHeader());
			artist.setIndex(artists.size());
			this.artists.add(artist);
			
			this.artistsMap.put(artist.getPersistentId(), artist);
			artist.setGenre(this);
			
			// Check if a new header needs to be started
			if(currentHeaderIndex >= 0){
				headerLocation++;
				if(headerLocation >= currentHeader.getMaxHeaderLocation()){
					currentHeaderIndex += 1;
					if(currentHeaderIndex < headerResponses.size()){
						headerLocation = 0;
						currentHeader = new SortHeaderInfo(headerResponses.get(currentHeaderIndex));
					}
				}
			}
		}
	}
	
	
	public List<Album> getAlbums() {
		return albums;
	}
	public Album getAlbum(long id){
		return this.albumsMap.get(id);
	}
	/**
	 * Uses the same header walk as setArtists and fills albumsMap, which setSongs needs.
	 */
	public void setAlbums(List<LibraryResponse.LibraryResponseObject> albumResponse, List<LibraryResponse.LibraryResponseObject> headerResponses)	{
		this.albums = new ArrayList<Album>();
		this.albumsMap = new HashMap<Long, Album>();

		int currentHeaderIndex = -1;
		int headerLocation = 0;
		SortHeaderInfo currentHeader = new SortHeaderInfo();
		if(headerResponses.size() > 0){
			currentHeaderIndex = 0;
			currentHeader = new SortHeaderInfo(headerResponses.get(currentHeaderIndex));
		}
		
		for(LibraryResponse.LibraryResponseObject albumObject : albumResponse){
			Album album = new Album(albumObject);
			album.setHeader(currentHeader.getHeader());
			album.setIndex(albums.size());
			this.albums.add(album);
			
			this.albumsMap.put(album.getPersistentId(), album);
			album.setGenre(this);
			
			// Check if a new header needs to be started
			if(currentHeaderIndex >= 0){
				headerLocation++;
				if(headerLocation >= currentHeader.getMaxHeaderLocation()){
					currentHeaderIndex += 1;
					if(currentHeaderIndex < headerResponses.size()){
						headerLocation = 0;
						currentHeader = new SortHeaderInfo(headerResponses.get(currentHeaderIndex));
					}
				}
			}
		}
	}

	public void setHeader(String header){
		this.header = header;
	}
	
	/**
	 * Only the first-character fallback depends on ignoreArticles; a header that has been set is
	 * returned unchanged.
	 */
	@Override
	public String getHeader(boolean ignoreArticles){
		String ret = this.header;
		if(ret == null){
			ret = LetterNotificationHelper.getFirstCharacter(this.name, ignoreArticles);
		}
		return ret;
	}
}
