/*
 * Holds one library database's details and caches the catalogue fetched for it: playlists,
 * artists, albums, songs, genres, composers, radio genres, movies, rentals, TV series, podcasts,
 * courses and audiobook albums. Each setter turns a list of response records into model objects,
 * keeps them in a list in response order plus a lookup map, and where headers are passed stamps
 * each item with its current sort header. Each setter then raises a loaded flag, which the
 * matching isXLoaded method reports. Until its setter has run, a category's list getter returns
 * null and its lookup returns null. Playlist members synchronize on this object, search objects
 * use their own lock, and the other categories take no lock.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database object
 */
public class LibraryDatabase extends LibraryNamedObject {
    /**
     * Database kind as read from the response; a value of 1 marks the database as local in the
     * constructor.
     */
    private int dbKind = 0;
    private boolean homeSharing = false;
    private boolean requiresPassword = false;
    /**
     * Stays 0 unless the response carries a remote persistent id, and isSharedLibrary treats 0 as
     * "not shared".
     */
    private long remotePersistentId = 0;
    private boolean localDatbase = false;

    //playlist info
    private boolean playlistsLoaded = false;
    /**
     * Every playlist with a non-zero special type, keyed by that type, including types that
     * setPlaylists leaves out of the visible list.
     */
    private Map<Integer, Playlist> specialPlaylists = null;
    /**
     * Playlist lookup by id; holds top-level playlists, child playlists and genius mixes, but not
     * the base library playlist or the genius mixes container.
     */
    private Map<Integer, Playlist> playlistsMap = null;
    /**
     * Only top-level playlists, in response order; child playlists hang off their parents instead.
     */
    private List<Playlist> playlists = null;
    /**
     * The playlist flagged as base, kept apart from the list and the id map.
     */
    private Playlist musicLibraryPlaylist = null;

    //artist info
    private boolean artistsLoaded = false;
    private List<Artist> artists = null;
    /**
     * Lookup by artist name; when two artists share a name, the later one in the response replaces
     * the earlier one here, while both stay in the list.
     */
    private Map<String, Artist> artistsNameMap = null;
    private Map<Long, Artist> artistsMap = null;

    //album info
    private boolean albumsLoaded = false;
    private List<Album> albums = null;
    private Map<Long, Album> albumsMap = null;

    //song information
    private boolean songsLoaded = false;
    private List<Song> songs = null;
    private Map<Long, Song> songsMap = null;
    /**
     * Sort type passed to the last setSongs call; resetSongs leaves it unchanged.
     */
    private String songSorting = "";

    //Genre information
    private boolean genresLoaded = false;
    private List<Genre> genres = null;
    /**
     * Keyed by genre name, so a repeated name keeps only the last Genre in the map.
     */
    private Map<String, Genre> genresMap = null;

    //Composer information
    private boolean composersLoaded = false;
    private List<Composer> composers = null;
    private Map<String, Composer> composersMap = null;

    //Radio Genres information
    private boolean radioGenresLoaded = false;
    private List<RadioGenre> radioGenres = null;
    private Map<Integer, RadioGenre> radioGenresMap = null;

    //Movie information
    private boolean moviesLoaded = false;
    private List<Movie> movies = null;
    private Map<Long, Movie> moviesMap = null;

    //Rentals information
    private boolean rentalsLoaded = false;
    private List<Rental> rentals = null;
    private Map<Long, Rental> rentalsMap = null;

    //Series information
    private boolean seriesLoaded = false;
    private List<Series> series = null;
    /**
     * Keyed by series name; setSeries uses it to merge records that share a name into one Series.
     */
    private Map<String, Series> seriesMap = null;

    //Podcast Series information
    private boolean podcastSeriesLoaded = false;
    private List<PodcastSeries> podcastSeries = null;
    private Map<Integer, PodcastSeries> podcastSeriesMap = null;

    //Courses information
    private boolean coursesLoaded = false;
    private List<Course> courses = null;
    private Map<Integer, Course> coursesMap = null;

    //AudioBookAlbums information
    private boolean audioBookAlbumsLoaded = false;
    private List<AudioBookAlbum> audioBookAlbums = null;
    private Map<Integer, AudioBookAlbum> audioBookAlbumsMap = null;

    //search information
    private Lock searchLock = new ReentrantLock();
    private List<LibraryNamedObject> searchObjects = null;
    private Map<Long, LibraryNamedObject> searchObjectsMap = null;

    //implementation
    public LibraryDatabase(LibraryResponse.LibraryResponseObject dbInfo) {
        super(dbInfo);
        // The local flag is derived from the kind once, here; setLocalDatabase can later override
        // it without changing dbKind.
        dbKind = dbInfo.getInt("mdbk");
        localDatbase = dbKind == 1;
        // A value of exactly 2 sets the password flag; any other value leaves it false.
        requiresPassword = dbInfo.getInt("msau") == 2;
        // Only the key's presence matters for home sharing, not its value.
        homeSharing = dbInfo.containsKey("aeHS");
        // Reading the id only when the key exists keeps the default of 0, so a database without it
        // reports isSharedLibrary as false.
        if (dbInfo.containsKey("mrpr"))
        {
            remotePersistentId = dbInfo.getLong("mrpr");
        }
    }

    public boolean isLocalDatabase() {
        return localDatbase;
    }

    /**
     * Changes only the local flag; dbKind keeps the value read in the constructor.
     */
    public void setLocalDatabase(boolean localDatbase) {
        this.localDatbase = localDatbase;
    }

    public int getDbKind() {
        return dbKind;
    }

    public boolean isHomeSharing() {
        return homeSharing;
    }

    public boolean isRequiresPassword() {
        return requiresPassword;
    }

    public long getRemotePersistentId() {
        return remotePersistentId;
    }

    public boolean isSharedLibrary()
    {
        // Any non-zero remote persistent id counts as shared, including negative values.
        return remotePersistentId != 0;
    }

    ////////////////////PLAYLISTS////////////
    public synchronized boolean arePlaylistsLoaded() {
        // Synchronized like setPlaylists, so a reader sees the flag only before or after a whole
        // rebuild, not during one.
        return playlistsLoaded;
    }

    public synchronized List<Playlist> getPlaylists() {
        // Returns the live top-level list, not a copy; it is null until setPlaylists has run.
        return playlists;
    }

    /**
     * Rebuilds all playlist state from scratch, sorting each record into one branch: base
     * playlist, genius mixes container, genius mix, hidden special type, child, or top-level.
     * Records are handled in response order, so a genius mix needs its container earlier in the
     * list, and a child needs its parent already in playlistsMap. A parent that was skipped as a
     * hidden special type is not in playlistsMap. The whole rebuild holds this object's monitor.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public synchronized void setPlaylists(List<LibraryResponse.LibraryResponseObject> playlists) {
        this.playlists = new ArrayList<>();
        this.playlistsMap = new HashMap<>();
        specialPlaylists = new HashMap<>();
        GeniusMixesPlaylist geniusMixesPlaylist = null;
        // special playlist types that are not listed
        Map<Integer, Boolean> invalidPlaylists = new HashMap<>();
        // Playlists with these special types are still recorded in specialPlaylists, but are kept
        // out of the visible list and the id map.
        invalidPlaylists.put(PlaylistSpecialType.MUSIC,true);
        invalidPlaylists.put(PlaylistSpecialType.RENTALS,true);
        invalidPlaylists.put(PlaylistSpecialType.MOVIES,true);
        invalidPlaylists.put(PlaylistSpecialType.TV_SHOWS,true);
        invalidPlaylists.put(PlaylistSpecialType.PODCASTS,true);
        invalidPlaylists.put(PlaylistSpecialType.ITUNES_U,true);
        invalidPlaylists.put(PlaylistSpecialType.BOOKS,true);
        invalidPlaylists.put(PlaylistSpecialType.PURCHASED_ON_DEVICE,true);
        for (LibraryResponse.LibraryResponseObject o : playlists) {
            Playlist p = Playlist.createPlaylist(o);
            // Recorded before the branch below, so every special playlist can be found by type
            // even when it is then skipped or kept apart; a later playlist with the same type
            // replaces an earlier one.
            if (p.getSpecialPlaylistType() != 0)
             {
                 specialPlaylists.put(p.getSpecialPlaylistType(),p);
             }
            // The base check comes first, so a base playlist is never treated as special, child or
            // top-level, whatever its other fields say.
            if (p.isBasePlaylist()) {
                this.musicLibraryPlaylist = p;
            } else if (p.getSpecialPlaylistType() == PlaylistSpecialType.GENIUS_MIXES)
            {
               // container for the genius mix playlists
               geniusMixesPlaylist = (GeniusMixesPlaylist)p;
            } else if (p.getSpecialPlaylistType() == PlaylistSpecialType.GENIUS_MIX)
            {
                // Genius mixes go into their container and the id map but not into the top-level
                // list.
                geniusMixesPlaylist.addGeniusMixPlaylist(p);
                this.playlistsMap.put(p.getId(),p);
            } else if (invalidPlaylists.containsKey(p.getSpecialPlaylistType()))
            {
                //skip the playlist
            } else if (p.getParentId() != 0) {
                // The child is attached to its parent object and is reachable by id, but gets no
                // index in the top-level list.
                this.playlistsMap.get(p.getParentId()).addChildPlaylist(p);
                this.playlistsMap.put(p.getId(),p);
            } else {
                // The index is the list size before the add, so it equals the playlist's position;
                // for example, the third top-level playlist gets index 2.
                p.setIndex(this.playlists.size());
                this.playlists.add(p);
                this.playlistsMap.put(p.getId(),p);
            }
        }
        // Set last, so a failure partway through leaves the flag at its previous value while the
        // lists already hold partial data.
        playlistsLoaded = true;
    }

    public synchronized Playlist getSpecialPlaylist(int specialPlaylistType)
    {
        // Returns null before setPlaylists has run and for any type that no playlist in the last
        // response carried.
        return (specialPlaylists == null) ? null : specialPlaylists.get(specialPlaylistType);
    }

    public synchronized Playlist getPlaylist(int playlistId) {
        // Covers top-level, child and genius mix playlists; returns null for the base playlist and
        // the genius mixes container, which are never put in the map.
        return (playlistsMap == null) ? null : playlistsMap.get(playlistId);
    }

    public synchronized Playlist getMusicLibraryPlaylist() {
        // Null until setPlaylists has seen a base playlist, and stays null if the response had
        // none.
        return musicLibraryPlaylist;
    }

    ///////////////////////////////////////////


    ////////////////////ARTISTS////////////////
    public boolean isArtistsLoaded() {
        // Not synchronized, unlike the playlist flag.
        return artistsLoaded;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public Artist getArtist(long id)
    {
        // Looks up by persistent id; returns null before setArtists and for unknown ids.
        return (artistsMap == null) ? null : artistsMap.get(id);
    }

    public Artist getArtist(String name)
    {
        // Exact, case-sensitive name match on the map's String keys.
        return (artistsNameMap == null) ? null : artistsNameMap.get(name);
    }

    /**
     * Builds the artist list and both maps, and walks the header list in step with the artists.
     * With headers of sizes 2 and 3 and five artists, artists 0 and 1 get the first header; the
     * counter then reaches 2, so the second header takes over and artists 2 to 4 get it. When the
     * headers run out, the last header stays in use for all remaining artists. With no headers,
     * every artist gets the header of a default SortHeaderInfo.
     */
    public void setArtists(List<LibraryResponse. LibraryResponseObject> artists, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.artists = new ArrayList<>();
        this.artistsNameMap = new HashMap<>();
        this.artistsMap = new HashMap<>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        // An empty header list leaves currentHeaderLocation at -1, which turns off all header
        // stepping in the loop.
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }
        for (LibraryResponse.LibraryResponseObject artistInfo : artists)
        {
            Artist artist = new Artist(artistInfo);
            artist.setHeader(sortHeaderInfo.getHeader());
            // Index is taken before the add, so it equals the artist's position in the list.
            artist.setIndex(this.artists.size());
            this.artists.add(artist);
            this.artistsMap.put(artist.getPersistentId(), artist);
            this.artistsNameMap.put(artist.getName(), artist);

            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                // Moves on once this header has covered the number of items its
                // getMaxHeaderLocation gives; a limit of 0 or less still lets one item through,
                // because the counter is 1 when first checked.
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    // Past the last header, neither the counter nor sortHeaderInfo is reset, so
                    // later items keep the last header.
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }
            }
        }
        artistsLoaded =true;
    }

    /////////////////ALBUMS//////////////////
    public boolean isAlbumsLoaded() {
        return albumsLoaded;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public Album getAlbum(long id)
    {
        // Looks up by persistent id; returns null before setAlbums and for unknown ids.
        return (albumsMap == null) ? null : albumsMap.get(id);
    }

    /**
     * Same header stepping as setArtists; albums are keyed only by persistent id, and each album's
     * index is its list position.
     */
    public void setAlbums(List<LibraryResponse. LibraryResponseObject> albums, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.albums = new ArrayList<>();
        this.albumsMap = new HashMap<>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }
        for (LibraryResponse.LibraryResponseObject albumInfo : albums)
        {
            Album album = new Album(albumInfo);
            album.setIndex(this.albums.size());
            album.setHeader(sortHeaderInfo.getHeader());
            this.albums.add(album);
            this.albumsMap.put(album.getPersistentId(), album);

            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }
            }
        }
        albumsLoaded = true;
    }

    //////////////SONGS////////////////////
    public boolean isSongsLoaded() {
        return songsLoaded;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public Song getSong(long id)
    {
        return (songsMap == null) ? null : songsMap.get(id);
    }

    /**
     * Drops the songs so the next setSongs starts fresh; getSongs returns null and getSong returns
     * null until then.
     */
    public void resetSongs() {
        songsLoaded = false;
        songs = null;
        songsMap = null;
    }

    /**
     * Same header stepping as setArtists, but the position is stored through setPlaylistLocation
     * instead of setIndex. It is taken after the add as size minus 1, which equals the position:
     * the first song gets 0. The sort type is stored before the list is filled.
     */
    public void setSongs(List<LibraryResponse. LibraryResponseObject> songs, String sortType, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.songs = new ArrayList<>();
        this.songsMap = new HashMap<>();
        songSorting = sortType;
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }
        for (LibraryResponse.LibraryResponseObject songInfo : songs)
        {
            Song song = new Song(songInfo);
            song.setHeader(sortHeaderInfo.getHeader());
            this.songs.add(song);
            // A repeated persistent id keeps both songs in the list, but the map points only at
            // the later one.
            this.songsMap.put(song.getPersistentId(), song);
            song.setPlaylistLocation(this.songs.size()-1);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }
            }
        }
        songsLoaded = true;
    }

    public String getSongSorting()
    {
        return songSorting;
    }

    ////////////////GENRES////////////////
    public boolean isGenresLoaded() {
        return genresLoaded;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public Genre getGenre(String name)
    {
        return (genresMap == null) ? null : genresMap.get(name);
    }

    /**
     * Builds genres from plain name strings rather than response records, with the same header
     * stepping as setArtists.
     */
    public void setGenres(List<String> genres, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.genres = new ArrayList<>();
        this.genresMap = new HashMap<>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }
        for (String genreName : genres)
        {
            Genre genre = new Genre(genreName);
            genre.setIndex(this.genres.size());
            genre.setHeader(sortHeaderInfo.getHeader());
            this.genres.add(genre);
            this.genresMap.put(genre.getName(), genre);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }
            }
        }
        genresLoaded =true;
    }

    //////////////COMPOSERS////////////////
    public boolean isComposersLoaded() {
        return composersLoaded;
    }

    public List<Composer> getComposers() {
        return composers;
    }

    public Composer getComposer(String name)
    {
        return (composersMap == null) ? null : composersMap.get(name);
    }

    /**
     * Same as setGenres but for composer names, keyed by name in the map.
     */
    public void setComposers(List<String> composers, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.composers = new ArrayList<>();
        this.composersMap = new HashMap<>();

        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (String composerName : composers)
        {
            Composer composer = new Composer(composerName);
            composer.setHeader(sortHeaderInfo.getHeader());
            composer.setIndex(this.composers.size());
            this.composers.add(composer);
            this.composersMap.put(composer.getName(), composer);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }
            }
        }
        composersLoaded =true;
    }

    //////////////RADIO GENRES////////////////
    public boolean isRadioGenresLoaded() {
        return radioGenresLoaded;
    }

    public List<RadioGenre> getRadioGenres() {
        return radioGenres;
    }

    public RadioGenre getRadioGenre(int id)
    {
        return (radioGenresMap == null) ? null : radioGenresMap.get(id);
    }

    /**
     * Radio genres take no headers, so each one gets only an index equal to its list position and
     * a map entry under its id.
     */
    public void setRadioGenres(List<LibraryResponse. LibraryResponseObject> genres)
    {
        this.radioGenres = new ArrayList<>();
        this.radioGenresMap = new HashMap<>();
        for (LibraryResponse.LibraryResponseObject genreInfo : genres)
        {
            RadioGenre genre = new RadioGenre(genreInfo);
            genre.setIndex(this.radioGenres.size());
            this.radioGenres.add(genre);
            this.radioGenresMap.put(genre.getId(),genre);
        }
        radioGenresLoaded =true;
    }


    //////////////MOVIES////////////////
    public boolean isMoviesLoaded() {
        return moviesLoaded;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public Movie getMovie(long id)
    {
        return (moviesMap == null) ? null : moviesMap.get(id);
    }

    /**
     * Same header stepping as setArtists, but movies get no index, only a header and a map entry
     * under their persistent id.
     */
    public void setMovies(List<LibraryResponse. LibraryResponseObject> movies, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.movies = new ArrayList<>();
        this.moviesMap = new HashMap<>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject movieInfo : movies)
        {
            Movie movie = new Movie(movieInfo);
            movie.setHeader(sortHeaderInfo.getHeader());
            this.movies.add(movie);
            this.moviesMap.put(movie.getPersistentId(), movie);

            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        moviesLoaded =true;
    }

    //////////////RENTALS///////////////////
    public boolean isRentalLoaded() {
        return rentalsLoaded;
    }

    public List<Rental> getRentals() {
        return rentals;
    }

    public Rental getRental(long id)
    {
        return (rentalsMap == null) ? null : rentalsMap.get(id);
    }

    /**
     * Mirrors setMovies: each rental gets a header and a map entry under its persistent id, but no
     * index.
     */
    public void setRentals(List<LibraryResponse. LibraryResponseObject> rentals, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.rentals = new ArrayList<Rental>();
        this.rentalsMap = new HashMap<Long, Rental>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject rentalInfo : rentals)
        {
            Rental rental = new Rental(rentalInfo);
            rental.setHeader(sortHeaderInfo.getHeader());
            this.rentals.add(rental);
            this.rentalsMap.put(rental.getPersistentId(), rental);

            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        rentalsLoaded =true;
    }

    //////////////SERIES////////////////
    public boolean isSeriesLoaded() {
        return seriesLoaded;
    }

    public List<Series> getSeries() {
        return series;
    }

    public Series getSeries(String name)
    {
        return (seriesMap == null) ? null : seriesMap.get(name);
    }

    /**
     * Builds one Series per distinct name: a record whose name matches an existing Series is added
     * to it as a new season, so the list holds each name once. No indices are set here; setTVShows
     * sorts the list and assigns them.
     */
    public void setSeries(List<LibraryResponse. LibraryResponseObject> series, List<LibraryResponse. LibraryResponseObject> headers)
    {
        this.series = new ArrayList<Series>();
        this.seriesMap = new HashMap<String,Series>();
        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject seriesInfo : series)
        {
            Series sd = new Series(seriesInfo);
            // The header is set before the name checks, so skipped and merged records still use up
            // a header slot and advance the header counter below.
            sd.setHeader(sortHeaderInfo.getHeader());
            // Compares against the app's localized unknown-artist string, so records with that
            // name never enter the list or the map.
            if (sd.getName().equals(RetuneApplication.getAppContext().getString(R.string.unknown_artist))) {
                // skip series with an unknown name
            } else if (seriesMap.containsKey(sd.getName())) {
                seriesMap.get(sd.getName()).addNewSeason(sd);
            } else {
                this.series.add(sd);
                this.seriesMap.put(sd.getName(), sd);
            }

            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        seriesLoaded =true;
    }

    /**
     * Must run after setSeries, since it reads seriesMap and the series list. Each show is added
     * to the Series with its series name, and a new Series is created from the show record when no
     * match exists. Afterwards every series is marked loaded, sorted by name and re-indexed. This
     * method does not touch seriesLoaded.
     */
    public void setTVShows(List<LibraryResponse. LibraryResponseObject> tvShows) {
        for (LibraryResponse.LibraryResponseObject tvShowInfo : tvShows) {
            TVShow tvShow = new TVShow(tvShowInfo);
            Series series = seriesMap.get(tvShow.getSeriesName());
            if (series == null) {
                series = Series.createSeriesFromDBTVShow(tvShowInfo);
                this.series.add(series);
                this.seriesMap.put(series.getName(), series);
            }
            series.addShow(tvShow);
        }
        for (Series s : this.series) {
            s.setIsLoaded(true);
        }
        Collections.sort(this.series, new Comparator<Series>() {
            @Override
            public int compare(Series lhs, Series rhs) {
                // Plain String.compareTo, so the order is case-sensitive and not locale-aware: for
                // example "Zed" sorts before "alpha".
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // Indices are assigned after sorting, so each index equals the series' sorted position.
        for (int x = 0; x < this.series.size(); x++)
        {
            this.series.get(x).setIndex(x);
        }
    }

    //////////////PODCAST SERIES//////////////
    public boolean isPodcastSeriesLoaded() {
        return podcastSeriesLoaded;
    }

    public List<PodcastSeries> getPodcastSeries() {
        return podcastSeries;
    }

    public PodcastSeries getPodcastSeries(int id)
    {
        // Looks up by the integer id from PodcastSeries.getId, not by a persistent id.
        return (podcastSeriesMap == null) ? null : podcastSeriesMap.get(id);
    }

    /**
     * Same header stepping as setArtists; each podcast series gets an index equal to its list
     * position and a map entry under its integer id.
     */
    public void setPodcastSeries(List<LibraryResponse. LibraryResponseObject> podcastSeries, List<LibraryResponse. LibraryResponseObject> headers) {
        this.podcastSeries = new ArrayList<PodcastSeries>();
        this.podcastSeriesMap = new HashMap<Integer,PodcastSeries>();

        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject psInfo : podcastSeries)
        {
            PodcastSeries ps = new PodcastSeries(psInfo);
            ps.setHeader(sortHeaderInfo.getHeader());
            ps.setIndex(this.podcastSeries.size());
            this.podcastSeries.add(ps);
            this.podcastSeriesMap.put(ps.getId(),ps);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        podcastSeriesLoaded =true;
    }

    /////////////Courses ///////////////
    public boolean isCoursesLoaded() {
        return coursesLoaded;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public Course getCourse(int id)
    {
        return (coursesMap == null) ? null : coursesMap.get(id);
    }

    /**
     * Same pattern as setPodcastSeries, keyed by the course's integer id.
     */
    public void setCourses(List<LibraryResponse. LibraryResponseObject> courses, List<LibraryResponse. LibraryResponseObject> headers) {
        this.courses = new ArrayList<Course>();
        this.coursesMap = new HashMap<Integer,Course>();

        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject courseInfo : courses)
        {
            Course course = new Course(courseInfo);
            course.setHeader(sortHeaderInfo.getHeader());
            course.setIndex(this.courses.size());
            this.courses.add(course);
            this.coursesMap.put(course.getId(),course);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        coursesLoaded =true;
    }

    /////////////AudioBook Albums ///////////////
    public boolean isAudioBookAlbumsLoaded() {
        return audioBookAlbumsLoaded;
    }

    public List<AudioBookAlbum> getAudioBookAlbums() {
        return audioBookAlbums;
    }

    public AudioBookAlbum getAudioBookAlbum(int id)
    {
        return (audioBookAlbumsMap == null) ? null : audioBookAlbumsMap.get(id);
    }

    /**
     * Same pattern as setPodcastSeries, keyed by the audiobook album's integer id.
     */
    public void setAudioBookAlbums(List<LibraryResponse. LibraryResponseObject> audioBookAlbums, List<LibraryResponse. LibraryResponseObject> headers) {
        this.audioBookAlbums = new ArrayList<AudioBookAlbum>();
        this.audioBookAlbumsMap = new HashMap<Integer,AudioBookAlbum>();

        int currentHeaderLocation = -1;
        SortHeaderInfo sortHeaderInfo = new SortHeaderInfo();
        int headerLocationCounter = 0;
        if (headers.size() > 0)
        {
            currentHeaderLocation = 0;
            sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
        }

        for (LibraryResponse.LibraryResponseObject albumInfo : audioBookAlbums)
        {
            AudioBookAlbum audioBookAlbum = new AudioBookAlbum(albumInfo);
            audioBookAlbum.setHeader(sortHeaderInfo.getHeader());
            audioBookAlbum.setIndex(this.audioBookAlbums.size());
            this.audioBookAlbums.add(audioBookAlbum);
            this.audioBookAlbumsMap.put(audioBookAlbum.getId(),audioBookAlbum);
            if (currentHeaderLocation >= 0)
            {
                headerLocationCounter++;
                if (headerLocationCounter >= sortHeaderInfo.getMaxHeaderLocation())
                {
                    currentHeaderLocation++;
                    if (currentHeaderLocation < headers.size())
                    {
                        headerLocationCounter = 0;
                        sortHeaderInfo = new SortHeaderInfo(headers.get(currentHeaderLocation));
                    }
                }

            }
        }
        audioBookAlbumsLoaded =true;
    }


    ////////////////SEARCH INFORMATION
    public void clearSearchInformation()
    {
        // Sets both fields to null together under the lock, so the next addSearchObject creates
        // fresh containers.
        searchLock.lock();
        searchObjects = null;
        searchObjectsMap = null;
        searchLock.unlock();
    }

    public List<LibraryNamedObject> getSearchObjects()
    {
        // With no results this returns a new empty list each time, so items a caller adds to it
        // are not kept; otherwise it returns the live list without taking searchLock.
        return (searchObjects == null) ? new ArrayList<LibraryNamedObject>() : searchObjects;
    }

    public LibraryNamedObject getSearchObject(long id)
    {
        LibraryNamedObject namedObject = null;
        searchLock.lock();
        // Returns null both when no search objects exist and when the id is not among them.
        namedObject = (searchObjectsMap == null) ? null : searchObjectsMap.get(id);
        searchLock.unlock();
        return namedObject;
    }

    public void addSearchObject(LibraryNamedObject namedObject)
    {
        searchLock.lock();
        // Creates both containers together on first use after a clear, so they are either both
        // null or both set.
        if (searchObjects == null)
        {
            searchObjects = new ArrayList<LibraryNamedObject>();
            searchObjectsMap = new HashMap<Long,LibraryNamedObject>();
        }
        searchObjects.add(namedObject);
        // A repeated persistent id adds a second list entry, but the map keeps only the newest
        // object.
        searchObjectsMap.put(namedObject.getPersistentId(), namedObject);
        searchLock.unlock();
    }
    ////////////////END SEARCH INFORMATION

}
