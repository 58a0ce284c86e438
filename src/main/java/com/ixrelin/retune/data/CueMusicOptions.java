/*
 * Builds the parameter string for a request that plays or queues library items: a song, album,
 * artist, composer, genre, playlist or search result, together with an up-next mode and a shuffle
 * flag. Each full constructor stores its items, then asks the LibraryInformation singleton whether
 * up-next is supported and picks one of two formats. The first is an id-based "command=add" query
 * with an optional queue filter and the mode. The second is a full query expression with a
 * command, start index, source database and clear-first flag. generateOptions maps a set of
 * nullable items to one constructor, and the finished string is read through getCueString.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.helpers.IdHelper;
import com.ixrelin.retune.helpers.UrlHelper;

import java.util.Locale;

public class CueMusicOptions {
	
	/**
	 * Field keys placed in query clauses; the matching *_FILTER names are used as the type part of
	 * the id-based format's queuefilter parameter.
	 */
	private static String ITEM_ID = "dmap.itemid";
	private static String ALBUM_ID = "daap.songalbumid";
	private static String ALBUM_FILTER = "album";
	private static String ARTIST_ID = "daap.songartistid";
	private static String ARTIST_FILTER = "artist";
	private static String COMPOSER = "daap.songcomposer";
	private static String COMPOSER_FILTER = "composer";
	private static String GENRE = "daap.songgenre";
	private static String GENRE_FILTER = "genre";
	private static String PLAYLIST = "playlist";

	/**
	 * The item fields hold whatever the chosen constructor received; fields for items it did not
	 * take stay null.
	 */
	private Artist artist;
	private Album album;
	private Song song;
	private Playlist playlist;
	private Composer composer;
	private Genre genre;
	private boolean shuffle;
	/**
	 * Written only by the constructors and the private builders they call, so the string is
	 * complete once construction returns.
	 */
	private String cueString;
	/**
	 * Every constructor overwrites this default. In the id-based format it is written out as the
	 * mode parameter, and in the query format it decides between play and add.
	 */
	private int upNextMode = UpNextMode.PLAY_NOW;
	/**
	 * Set only by the search constructor; null for every other construction path.
	 */
	private CharSequence searchText;

	/**
	 * Id-based form queues the whole album by its persistent id. The fallback joins the media-kind
	 * clause and the album id clause with '+', and starts at index 0.
	 */
	public CueMusicOptions(Album album, int upNextMode, boolean shuffle){
		this.album = album;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ALBUM_ID, album.getPersistentIdAsString(), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the single song by item id, with queuefilter album:<album persistent
	 * id>. The fallback uses the album expression again, with the song's album location as the
	 * start index.
	 */
	public CueMusicOptions(Album album, Song song, int upNextMode, boolean shuffle){
		this.album = album;
		this.song = song;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), ALBUM_FILTER, album.getPersistentIdAsString(), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, song.getAlbumLocation());
		}
	}

	/**
	 * The fallback matches the artist name against both the song-artist and album-artist fields,
	 * URL-encoding the name for each, so it uses the name rather than the persistent id.
	 */
	public CueMusicOptions(Artist artist, int upNextMode, boolean shuffle){
		this.artist = artist;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ARTIST_ID, artist.getPersistentIdAsString(), artist.getSongSorting());
		}
		else{
			String query = "(('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
			genereateCueString(query, artist.getSongSorting(), upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the album, with the artist's persistent id as the queue filter. The
	 * fallback adds the album id clause to the artist-name expression.
	 */
	public CueMusicOptions(Artist artist, Album album, int upNextMode, boolean shuffle){
		this.artist = artist;
		this.album = album;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ALBUM_ID, album.getPersistentIdAsString(), ARTIST_FILTER, artist.getPersistentIdAsString(), album.getSongSorting());
		}
		else{
			String query = "(('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + ALBUM_ID + ":" + album
					.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, 0);
		}
	}

	/**
	 * The id-based queue filter here is the album, as in the album-and-song case; the artist takes
	 * part only in the fallback expression, which starts at the song's album location.
	 */
	public CueMusicOptions(Artist artist, Album album, Song song, int upNextMode, boolean shuffle){
		this.artist = artist;
		this.album = album;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), ALBUM_FILTER, album.getPersistentIdAsString(), album.getSongSorting());
		}
		else{
			String query = "(('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + ALBUM_ID + ":" + album
					.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, song.getAlbumLocation());
		}
	}

	/**
	 * Starts from the song and filters by artist persistent id. The fallback uses the song's
	 * artist location as the start index against the artist-name expression.
	 */
	public CueMusicOptions(Artist artist, Song song, int upNextMode, boolean shuffle){
		this.artist = artist;
		this.song = song;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), ARTIST_FILTER, artist.getPersistentIdAsString(), artist.getSongSorting());
		}
		else{
			String query = "(('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
			genereateCueString(query, artist.getSongSorting(), upNextMode, song.getArtistLocation());
		}
	}

	/**
	 * A composer has no id in this code, so the URL-encoded name stands in the id slot of the
	 * query. The fallback sorts by the literal "album" instead of the composer's sorting.
	 */
	public CueMusicOptions(Composer composer, int upNextMode, boolean shuffle){
		this.composer = composer;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(COMPOSER, UrlHelper.encodeUrl(composer.getName()), composer.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + COMPOSER + ":" + UrlHelper.encodeUrl(composer.getName()) + "')";
			genereateCueString(query, "album", upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the album filtered by composer name. The fallback joins the composer
	 * and album clauses with '+' and sorts by "album".
	 */
	public CueMusicOptions(Composer composer, Album album, int upNextMode, boolean shuffle){
		this.composer = composer;
		this.album = album;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ALBUM_ID, album.getPersistentIdAsString(), COMPOSER_FILTER, UrlHelper.encodeUrl(composer.getName()), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + COMPOSER + ":" + UrlHelper.encodeUrl(composer.getName()) + "'+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, "album", upNextMode, 0);
		}
	}

	/**
	 * The id-based filter is the composer while the sort comes from the album. The fallback starts
	 * at the song's album location within the composer-and-album expression.
	 */
	public CueMusicOptions(Composer composer, Album album, Song song, int upNextMode, boolean shuffle){
		this.composer = composer;
		this.album = album;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), COMPOSER_FILTER, UrlHelper.encodeUrl(composer.getName()), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + COMPOSER + ":" + UrlHelper.encodeUrl(composer.getName()) + "'+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, song.getAlbumLocation());
		}
	}

	/**
	 * The fallback uses the composer's own sorting and the song's composer location as the start
	 * index.
	 */
	public CueMusicOptions(Composer composer, Song song, int upNextMode, boolean shuffle){
		this.composer = composer;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), COMPOSER_FILTER, UrlHelper.encodeUrl(composer.getName()), composer.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + COMPOSER + ":" + UrlHelper.encodeUrl(composer.getName()) + "')";
			genereateCueString(query, composer.getSongSorting(), upNextMode, song.getComposerLocation());
		}
	}

	/**
	 * As with composers, the URL-encoded genre name serves as the query value. The fallback sorts
	 * by the literal "album".
	 */
	public CueMusicOptions(Genre genre, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(GENRE, UrlHelper.encodeUrl(genre.getName()), genre.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "')";
			genereateCueString(query, "album", upNextMode, 0);
		}
	}

	/**
	 * The id-based form is the same as the album-only constructor; the genre is used only in the
	 * fallback expression.
	 */
	public CueMusicOptions(Genre genre, Album album, int upNextMode, boolean shuffle){
		this.album = album;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ALBUM_ID, album.getPersistentIdAsString(), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "'+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, album.getSongSorting(), upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the artist with a genre filter. The fallback combines the genre clause
	 * with the two artist-name alternatives.
	 */
	public CueMusicOptions(Genre genre, Artist artist, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.artist = artist;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ARTIST_ID, artist.getPersistentIdAsString(), GENRE_FILTER, UrlHelper.encodeUrl(genre.getName()), artist.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "'+('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "'))";
			genereateCueString(query, "album", upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the album filtered by genre. The fallback expression has three joined
	 * parts: genre, artist names and album id.
	 */
	public CueMusicOptions(Genre genre, Artist artist, Album album, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.artist = artist;
		this.album = album;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ALBUM_ID, album.getPersistentIdAsString(), GENRE_FILTER, UrlHelper.encodeUrl(genre.getName()), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "'+('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, "album", upNextMode, 0);
		}
	}

	/**
	 * Id-based form queues the song with a genre filter but takes its sort from the album. The
	 * fallback starts at the song's album location.
	 */
	public CueMusicOptions(Genre genre, Artist artist, Album album, Song song, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.artist = artist;
		this.album = album;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), GENRE_FILTER, UrlHelper.encodeUrl(genre.getName()), album.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "'+('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) +  "')+'" + ALBUM_ID + ":" + album.getPersistentIdAsString() + "')";
			genereateCueString(query, "album", upNextMode, song.getAlbumLocation());
		}
	}

	/**
	 * Id-based sort comes from the artist. The fallback starts at the song's artist location
	 * within the genre-and-artist expression.
	 */
	public CueMusicOptions(Genre genre, Artist artist, Song song, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.artist = artist;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), GENRE_FILTER, UrlHelper.encodeUrl(genre.getName()), artist.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "'+('daap.songartist:" + UrlHelper.encodeUrl(artist.getName()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(artist.getName()) + "'))";
			genereateCueString(query, "album", upNextMode, song.getArtistLocation());
		}
	}

	/**
	 * Both forms use the genre's sorting; the fallback starts at the song's genre location.
	 */
	public CueMusicOptions(Genre genre, Song song, int upNextMode, boolean shuffle){
		this.genre = genre;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), GENRE_FILTER, UrlHelper.encodeUrl(genre.getName()), genre.getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32')+'" + GENRE + ":" + UrlHelper.encodeUrl(genre.getName()) + "')";
			genereateCueString(query, genre.getSongSorting(), upNextMode, song.getGenreLocation());
		}
	}

	/**
	 * Three outcomes. In id-based mode a GeniusMixPlaylist gets database and container specs
	 * (persistent ids in hex), the encoded playlist name and fixed kind and shuffle-state
	 * parameters, with no mode. Other playlists get an add command on the playlist id with the
	 * containers modifier and physical sort. The fallback carries only the two specs, so
	 * upNextMode does not appear in it.
	 */
	public CueMusicOptions(Playlist playlist, int upNextMode, boolean shuffle){
		this.playlist = playlist;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			if(playlist instanceof GeniusMixPlaylist){
				cueString = "database-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId()))
						+ "&container-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(playlist.getPersistentId()))
						+ "&playlist-name=" + UrlHelper.encodeUrl(playlist.getName())
						+ "&special-playlist-kind=16&dacp.shufflestate=1";
			}
			else{
				cueString = String.format(Locale.ENGLISH, "command=add&query='%s:%s'&query-modifier=containers&sort=physical&mode=%d", ITEM_ID, playlist.getId(), upNextMode);
			}
		}
		else{
			cueString = "database-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId()))
					+ "&container-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(playlist.getPersistentId()));
		}
	}

	/**
	 * Id-based form queues the song by its container item id, filtered to this playlist and sorted
	 * by the playlist's own sorting. The fallback adds a container-item-spec holding the song's
	 * container id as hex.
	 */
	public CueMusicOptions(Playlist playlist, Song song, int upNextMode, boolean shuffle){
		this.playlist = playlist;
		this.song = song;
		this.upNextMode = upNextMode;
		this.shuffle = shuffle;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			if(playlist.getSpecialPlaylistType() == PlaylistSpecialType.GENIUS){
				generateCueString("dmap.containeritemid", song.getContainerIdAsString(), PLAYLIST, playlist.getIdAsString(), playlist.getSorting());
			}
			else{
				generateCueString("dmap.containeritemid", song.getContainerIdAsString(), PLAYLIST, playlist.getIdAsString(), playlist.getSorting());
			}

		}
		else{
			cueString = "database-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId()))
					+ "&container-spec=" + String.format(Locale.ENGLISH, "'dmap.persistentid:0x%s'", IdHelper.longToHex(playlist.getPersistentId()))
					+ "&container-item-spec=" + String.format(Locale.ENGLISH, "'dmap.containeritemid:0x%s'", IdHelper.intToHex(song.getContainerId()));
		}
	}

	/**
	 * With no container given, the id-based filter is the current database's music library
	 * playlist. The fallback query is only the media-kind clause, started at the song's playlist
	 * location.
	 */
	public CueMusicOptions(Song song, int upNextMode, boolean shuffle){
		this.song = song;
		this.shuffle = shuffle;
		this.upNextMode = upNextMode;
		
		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), PLAYLIST, LibraryInformation.getInstance().getCurrentDatabase().getMusicLibraryPlaylist().getIdAsString(), LibraryInformation.getInstance().getCurrentDatabase().getSongSorting());
		}
		else{
			String query = "(('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
			genereateCueString(query, LibraryInformation.getInstance().getCurrentDatabase().getSongSorting(), upNextMode, song.getPlaylistLocation());
		}
	}

	/**
	 * Shuffle is forced false here. The id-based form sorts by "name". The fallback wraps the
	 * encoded search text in '*' on the item-name field and starts at the song's index.
	 */
	public CueMusicOptions(CharSequence searchText, Song song, int upNextMode){
		this.song = song;
		shuffle = false;
		this.upNextMode = upNextMode;
		this.searchText = searchText;

		if(LibraryInformation.getInstance().hasUpNext()){
			generateCueString(ITEM_ID, song.getIdAsString(), "name");
		}
		else{
			String query = "('dmap.itemname:*" + UrlHelper.encodeUrl(searchText) + "*'+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
			genereateCueString(query, "name", upNextMode, song.getIndex());
		}
	}

	/**
	 * Checks item sets in a fixed priority: playlist, then composer, genre, artist, album and
	 * song. Items of lower priority are dropped. For example, genre + album + song with no artist
	 * matches the genre-and-song branch before genre-and-album, so the album is ignored; playlist
	 * + genre + song gives the playlist-and-song options. Returns null when every item is null.
	 */
	public static CueMusicOptions generateOptions(Playlist playlist, Composer composer, Genre genre, Artist artist, Album album, Song song, int upNextMode, boolean shuffle){
		CueMusicOptions options = null;

		if(playlist != null && song != null){
			options = new CueMusicOptions(playlist, song, upNextMode, shuffle);
		}
		else if(playlist != null){
			options = new CueMusicOptions(playlist, upNextMode, shuffle);
		}
		else if(composer != null && album != null && song != null){
			options = new CueMusicOptions(composer, album, song, upNextMode, shuffle);
		}
		else if(composer != null && album != null){
			options = new CueMusicOptions(composer, album, upNextMode, shuffle);
		}
		else if(composer != null && song != null){
			options = new CueMusicOptions(composer, song, upNextMode, shuffle);
		}
		else if(composer != null){
			options = new CueMusicOptions(composer, upNextMode, shuffle);
		}
		else if(genre != null && artist != null && album != null && song != null){
			options = new CueMusicOptions(genre, artist, album, song, upNextMode, shuffle);
		}
		else if(genre != null && artist != null && album != null){
			options = new CueMusicOptions(genre, artist, album, upNextMode, shuffle);
		}
		else if(genre != null && artist != null && song != null){
			options = new CueMusicOptions(genre, artist, song, upNextMode, shuffle);
		}
		else if(genre != null && artist != null){
			options = new CueMusicOptions(genre, artist, upNextMode, shuffle);
		}
		else if(genre != null && song != null){
			options = new CueMusicOptions(genre, song, upNextMode, shuffle);
		}
		else if(genre != null && album != null){
			options = new CueMusicOptions(genre, album, upNextMode, shuffle);
		}
		else if(genre != null){
			options = new CueMusicOptions(genre, upNextMode, shuffle);
		}
		else if(artist != null && album != null && song != null){
			options = new CueMusicOptions(artist, album, song, upNextMode, shuffle);
		}
		else if(artist != null && album != null){
			options = new CueMusicOptions(artist, album, upNextMode, shuffle);
		}
		else if(artist != null && song != null){
			options = new CueMusicOptions(artist, song, upNextMode, shuffle);
		}
		else if(artist != null){
			options = new CueMusicOptions(artist, upNextMode, shuffle);
		}
		else if(album != null && song != null){
			options = new CueMusicOptions(album, song, upNextMode, shuffle);
		}
		else if(album != null){
			options = new CueMusicOptions(album, upNextMode, shuffle);
		}
		else if(song != null){
			options = new CueMusicOptions(song, upNextMode, shuffle);
		}

		return options;
	}

	/**
	 * The overloads from here on pass shuffle as false to the matching full constructor.
	 */
	public CueMusicOptions(Composer composer, int upNextMode){
		this(composer, upNextMode, false);
	}

	public CueMusicOptions(Composer composer, Song song, int upNextMode){
		this(composer, song, upNextMode, false);
	}

	public CueMusicOptions(Composer composer, Album album, int upNextMode){
		this(composer, album, upNextMode, false);
	}

	public CueMusicOptions(Composer composer, Album album, Song song, int upNextMode){
		this(composer, album, song, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, int upNextMode){
		this(genre, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Song song, int upNextMode){
		this(genre, song, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Artist artist, int upNextMode){
		this(genre, artist, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Artist artist, Song song, int upNextMode){
		this(genre, artist, song, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Artist artist, Album album, int upNextMode){
		this(genre, artist, album, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Album album, int upNextMode){
		this(genre, album, upNextMode, false);
	}

	public CueMusicOptions(Genre genre, Artist artist, Album album, Song song, int upNextMode){
		this(genre, artist, album, song, upNextMode, false);
	}

	public CueMusicOptions(Artist artist, int upNextMode){
		this(artist, upNextMode, false);
	}

	public CueMusicOptions(Artist artist, Album album, int upNextMode){
		this(artist, album, upNextMode, false);
	}

	/**
	 * Takes upNextMode before song, unlike the other overloads, and forwards to the
	 * artist-and-song constructor.
	 */
	public CueMusicOptions(Artist artist, int upNextMode, Song song){
		this(artist, song, upNextMode, false);
	}

	public CueMusicOptions(Artist artist, Album album, Song song, int upNextMode){
		this(artist, album, song, upNextMode, false);
	}

	public CueMusicOptions(Album album, int upNextMode){
		this(album, upNextMode, false);
	}

	public CueMusicOptions(Album album, Song song, int upNextMode){
		this(album, song, upNextMode, false);
	}

	public CueMusicOptions(Song song, int upNextMode){
		this(song, upNextMode, false);
	}

	public CueMusicOptions(Playlist playlist, int upNextMode){
		this(playlist, upNextMode, false);
	}

	public CueMusicOptions(Playlist playlist, Song song, int upNextMode){
		this(playlist, song, upNextMode, false);
	}

	/**
	 * Builds the fallback format. Example: the album constructor with PLAY_NOW gives
	 * "command=play&query=<expr>&index=0&srcdatabase=0x<db id>&clear-first=1&sort=<sort>". The
	 * query is inserted as given, so callers must encode any names inside it first.
	 */
	private void genereateCueString(String query, String sort, int upNextMode, int index){
		String command = "play";
		// In add mode with a song set, the query narrows to that one item id, written as an
		// unsigned value. Query, index and source database are then all left out, whatever the
		// caller passed.
		if(upNextMode == UpNextMode.ADD_TO_PLAY_QUEUE){
			command = "add";
			if(song != null){
				cueString = String.format(Locale.ENGLISH, "command=%s&query='dmap.itemid:%s'", command, IdHelper.unsignedIntAsString(song.getId()));
			}
			else{
				cueString = String.format(Locale.ENGLISH, "command=%s&query=%s&index=%d&srcdatabase=0x%s", command, query, index, IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId()));
			}
		}
		else{
			cueString = String.format(Locale.ENGLISH, "command=%s&query=%s&index=%d&srcdatabase=0x%s", command, query, index, IdHelper.longToHex(LibraryInformation.getInstance().getCurrentDatabase().getPersistentId()));
		}

		// Any mode other than add also gets clear-first=1.
		if(upNextMode != UpNextMode.ADD_TO_PLAY_QUEUE){
			cueString += "&clear-first=1";
		}

		// Sort goes last, after clear-first.
		addSortToQueryString(sort);
	}

	/**
	 * Builds the id-based format for a single query term, always with the add command. Example:
	 * ARTIST_ID and an id give
	 * "command=add&query='daap.songartistid:<id>'&mode=<mode>&sort=<sort>".
	 */
	private void generateCueString(String queryType, String queryId, String sort){
		cueString = String.format(Locale.ENGLISH, "command=add&query='%s:%s'&mode=%d", queryType, queryId, upNextMode);
		addSortToQueryString(sort);
		
		if(upNextMode == UpNextMode.PLAY_NOW){
		}
	}

	/**
	 * Like the three-argument form, but with queuefilter=<filterType>:<filterId> placed unquoted
	 * before the mode.
	 */
	private void generateCueString(String queryType, String queryId, String filterType, String filterId, String sort){
		cueString = String.format(Locale.ENGLISH, "command=add&query='%s:%s'&queuefilter=%s:%s&mode=%d", queryType, queryId, filterType, filterId, upNextMode);
		addSortToQueryString(sort);

		if(upNextMode == UpNextMode.PLAY_NOW){
		}
	}

	/**
	 * A null sort appends nothing; any other value is appended exactly as given, with no encoding.
	 */
	private void addSortToQueryString(String sort){
		if(sort != null){
			cueString += "&sort=" + sort;
		}
	}
	
	public Artist getArtist(){
		return artist;
	}

	public Album getAlbum(){
		return album;
	}

	public Song getSong(){
		return song;
	}

	public Playlist getPlaylist(){
		return playlist;
	}

	/**
	 * The flag is stored but is not written into cueString, except for the fixed shuffle-state
	 * parameter in the GeniusMixPlaylist form.
	 */
	public boolean shouldShuffle(){
		return shuffle;
	}

	/**
	 * Not null after construction, because every full constructor assigns it on both branches.
	 */
	public String getCueString(){
		return cueString;
	}

	public int getUpNextMode(){
		return upNextMode;
	}

	public CharSequence getSearchText(){
		return searchText;
	}
}
