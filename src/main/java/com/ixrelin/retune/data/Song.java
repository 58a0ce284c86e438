package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.net.LibraryResponse;

/**
 * A Song descends from LibraryNamedObject and represents a song in the users library.
 * 
 */
public class Song extends LibraryNamedObject {

	private String artistName;
	private String albumName;
	private int songTime;
	private int containerItemId;
	private long albumPersistentId;
	private boolean hasVideo;
	private String header;
	private Artist artist;
	private int artistLocation;
	private Album album;
	private int albumLocation;
	private Playlist playlist;
	private int playlistLocation;
	private Genre genre;
	private int genreLocation;
	private Composer composer;
	private int composerLocation;
	private boolean supportsGeniusSeed;
	
	/**
	 * Creates a Song from a DAAP <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object A DAAP <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public Song(LibraryResponse.LibraryResponseObject Object) {
		super(Object);
		
		this.artistName = "";
		this.albumName = "";
		this.songTime = 0;
		this.containerItemId = 0;
		this.albumPersistentId = 0;
		this.hasVideo = false;
		// A null header makes getHeader use the inherited grouping. Locations of -1 and null links
		// mean the song is not yet placed in that container.
		this.header = null;
		this.artist = null;
		this.artistLocation = -1;
		this.album = null;
		this.albumLocation = -1;
		this.playlist = null;
		this.playlistLocation = -1;
		this.genre = null;
		this.genreLocation = -1;
		this.composer = null;
		this.composerLocation = -1;
		this.artistName = Object.getString("asar");
		this.albumName = Object.getString("asal");
		this.songTime = Object.getInt("astm");
		this.containerItemId = Object.getInt("mcti");
		this.albumPersistentId = Object.getLong("asai");
		// Only the value 1 counts as true for both flags.
		this.hasVideo = (Object.getInt("aeHV") == 1);
		this.supportsGeniusSeed = (Object.getInt("aeGs") == 1);
	}
	
	/**
	 * Returns the name of the artist of the Song.
	 * 
	 * @return Artist name.
	 */
	public String getArtistName() {
		return this.artistName;
	}
	
	/**
	 * Returns the name of the album of the Song.
	 * 
	 * @return Album name.
	 */
	public String getAlbumName() {
		return this.albumName;
	}
	
	/**
	 * Returns the length of the song in seconds.
	 * 
	 * @return Length of the song.
	 */
	public int getSongTime() {
		return this.songTime;
	}
	
	/**
	 * Returns raw "mcti" container item id.
	 * 
	 * @return Container id.
	 */
	public int getContainerId() {
		return this.containerItemId;
	}
	
	/**
	 * Returns "mcti" container item id, converted to an unsigned int.
	 * 
	 * @return Container id as a string.
	 */
	public String getContainerIdAsString() {
		// mcti is read as a signed int. The helper prints it unsigned, so ids at or above 2^31
		// don't show as negative.
		return IdHelper.unsignedIntAsString(this.containerItemId);
	}
	
	/**
	 * Returns albumn persistent id (a DMAP 64 bit long).
	 * 
	 * @return Album persistent id.
	 */
	public long getAlbumPersistentId() {
		return this.albumPersistentId;
	}

	/**
	 * Returns if this DMAP song has video information.
	 * 
	 * @return Has video.
	 */
	public boolean doesHaveVideo() {
		return this.hasVideo;
	}

	public Artist getArtist() {
		return this.artist;
	}
	
	/**
	 * Artist and album links can be set only within this package; the other containers have public
	 * setters.
	 */
	void setArtist(Artist Artist) {
		this.artist = Artist;
	}
	
	public int getArtistLocation() {
		return this.artistLocation;
	}
	
	void setArtistLocation(int ArtistLocation) {
		this.artistLocation = ArtistLocation;
	}
	
	public Album getAlbum() {
		return this.album;
	}
	
	void setAlbum(Album Album) {
		this.album = Album;
		// Album may be null only when albumName is already set; otherwise getName is called on it.
		// The album's name only fills a missing albumName and never replaces one.
		if (this.albumName == null && Album.getName() != null) {
			this.albumName = Album.getName();
		}			
	}
	
	public int getAlbumLocation() {
		return this.albumLocation;
	}
	
	void setAlbumLocation(int AlbumLocation) {
		this.albumLocation = AlbumLocation;
	}
	
	public void setPlaylistLocation(int PlaylistLocation) {
		this.playlistLocation = PlaylistLocation;
	}
	
	public int getPlaylistLocation() {
		return this.playlistLocation;
	}
	
	public Playlist getPlaylist() {
		return this.playlist;
	}
	
	public void setPlaylist(Playlist Playlist) {
		this.playlist = Playlist;
	}
	
	public Genre getGenre() {
		return this.genre;
	}
	
	public void setGenre(Genre Genre) {
		this.genre = Genre;
	}
	
	public int getGenreLocation() {
		return this.genreLocation;
	}
	
	public void setGenreLocation(int GenreLocation) {
		this.genreLocation = GenreLocation;
	}
	
	public Composer getComposer() {
		return this.composer;
	}

	public void setComposer(Composer Composer) {
		this.composer = Composer;
	}

	public int getComposerLocation() {
		return this.composerLocation;
	}
	
	public void setComposerLocation(int ComposerLocation) {
		this.composerLocation = ComposerLocation;
	}

	/**
	 * So that resorts on the Song UI will cache the correct header.
	 * @param header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		if (this.header == null) {
			return super.getHeader(ignoreTheAndA);
		}
		return this.header;
	}
	
	public boolean isSupportsGeniusSeed() {
		return this.supportsGeniusSeed;
	}
}
