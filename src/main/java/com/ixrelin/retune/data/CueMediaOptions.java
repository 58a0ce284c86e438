/*
 * Bundles what is needed to cue one library item for playback: the current database's persistent
 * id, the persistent id of the playlist the item is played from, the item's id and the item
 * itself. Each constructor reads the current database from the LibraryInformation singleton, so a
 * database must already be selected when one is built. Which playlist is used depends on the
 * constructor chosen.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.data.enums.PlaylistSpecialType;

public class CueMediaOptions {
	/**
	 * Every constructor overwrites this, so the 0L default is never visible to callers.
	 */
	private long databaseId = 0L;
	private long containerId;
	private int itemId;
	/**
	 * Only the Rental constructor can set this to true; every other item kind keeps false.
	 */
	private boolean forcePlayback = false;
	private LibraryObject libraryObject = null;
	/**
	 * Defaults to true and is the only field that can change after construction, through
	 * setAutoPlay.
	 */
	private boolean autoPlay = true;
	
	public CueMediaOptions(CourseClass courseClass){
		// Course items are played from the database's special playlist of this type, not from the
		// main library playlist.
		Playlist topPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.ITUNES_U);
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		this.containerId = topPlaylist.getPersistentId();
		this.itemId = courseClass.getId();
		this.libraryObject = courseClass;
	}
	
	public CueMediaOptions(TVShow tvShow){
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		// TV shows are the one kind that uses the music library playlist as their container rather
		// than a special playlist.
		this.containerId = LibraryInformation.getInstance().getCurrentDatabase().getMusicLibraryPlaylist().getPersistentId();
		this.itemId = tvShow.getId();
		this.libraryObject = tvShow;
	}
	
	public CueMediaOptions(Podcast podcast){
		Playlist topPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.PODCASTS);
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		this.containerId = topPlaylist.getPersistentId();
		this.itemId = podcast.getId();
		this.libraryObject = podcast;
	}
	
	public CueMediaOptions(AudioBook audiobook){
		Playlist topPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.BOOKS);
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		this.containerId = topPlaylist.getPersistentId();
		this.itemId = audiobook.getId();
		this.libraryObject = audiobook;
	}
	
	public CueMediaOptions(Movie movie){
		Playlist topPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.MOVIES);
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		this.containerId = topPlaylist.getPersistentId();
		this.itemId = movie.getId();
		this.libraryObject = movie;
	}
	
	
	public CueMediaOptions(Rental rental, boolean forcePlayback){
		Playlist topPlaylist = LibraryInformation.getInstance().getCurrentDatabase().getSpecialPlaylist(PlaylistSpecialType.RENTALS);
		this.databaseId = LibraryInformation.getInstance().getCurrentDatabase().getPersistentId();
		this.containerId = topPlaylist.getPersistentId();
		this.itemId = rental.getId();
		this.forcePlayback = forcePlayback;
		this.libraryObject = rental;
	}
	
	public long getContainerId(){
		return this.containerId;
	}
	
	/**
	 * The item id is the int from getId, while the database and container ids are long persistent
	 * ids.
	 */
	public int getItemid(){
		return this.itemId;
	}
	
	
	public long getDatabaseId(){
		return this.databaseId;
	}
	
	public boolean getForcePlayback(){
		return this.forcePlayback;
	}
	
	public LibraryObject getLibraryObject(){
		return libraryObject;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
}
