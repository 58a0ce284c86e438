/*
 * Builds playlist objects from library response data and picks a subclass by special type. A
 * playlist can hold child playlists, which make it a folder, and a song list with a lookup by
 * persistent id. Children and songs each record their position within this playlist when added.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Playlist extends LibraryNamedObject
{
	private boolean smartPlaylist = false;
	private int specialPlaylist = -1;
	private boolean basePlaylist = false;
	private String playlistDescription = "";
	private int parentId = 0;
	private int index = 0;
	private String sorting = "";

    private List<Song> songs = null;
    private Map<Long, Song> songsMap = null;
	protected List<Playlist> playlists = null;


	public Playlist(LibraryResponse.LibraryResponseObject playlistDataObj)
	{
		super(playlistDataObj);

		name = playlistDataObj.getString("minm");
      // When aeSG is 1 it overrides whatever aePS gave, so a genius playlist reports GENIUS as its
      // special type.
      smartPlaylist = playlistDataObj.getInt("aeSP") == 1;
      specialPlaylist = playlistDataObj.getInt("aePS");
      int isGenius = playlistDataObj.getInt("aeSG");
      if (isGenius == 1)
    	  specialPlaylist = PlaylistSpecialType.GENIUS;
      basePlaylist = playlistDataObj.containsKey("abpl");
      playlistDescription = playlistDataObj.getString("ascn");
      parentId = playlistDataObj.getInt("mpco");
	}

	
	/**
	 * Picks the subclass from the raw aePS value alone, before the constructor applies the aeSG
	 * genius override.
	 */
	public static Playlist createPlaylist(LibraryResponse.LibraryResponseObject playlistDataObj)
	{
		Playlist playlist;
		int special = playlistDataObj.getInt("aePS");

		if (special == PlaylistSpecialType.GENIUS_MIXES)
			playlist = new GeniusMixesPlaylist(playlistDataObj);
		else if (special == PlaylistSpecialType.GENIUS_MIX)
			playlist = new GeniusMixPlaylist(playlistDataObj);
		else
			playlist = new Playlist(playlistDataObj);

		return playlist;
	}


    public void addChildPlaylist(Playlist childPlaylist)
    {
        if (playlists == null)
            playlists = new ArrayList<Playlist>();

        // The child's index is its position in the list, assigned before it is appended, so the
        // first child gets 0.
        childPlaylist.setIndex(playlists.size());
        playlists.add(childPlaylist);
    }


    public boolean isFolder()
    {
        // True once any child has been added through addChildPlaylist.
        return playlists != null;
    }


    public boolean isSmartPlaylist()
    {
        return smartPlaylist;
    }


    public int getSpecialPlaylistType()
    {
        return specialPlaylist;
    }


    public boolean isBasePlaylist()
    {
        return basePlaylist;
    }

    
    public String getDescription()
    {
        return playlistDescription;
    }


    public boolean isMusicPlaylist()
    {
        return specialPlaylist == PlaylistSpecialType.MUSIC;
    }


    public int getParentId()
    {
        return parentId;
    }


    public List<Playlist> getPlaylists()
    {
        return playlists;
    }


    public List<Song> getSongs()
    {
        return songs;
    }


    public Song getSong(long persistentId)
    {
        // Needs an earlier setSongs call with non-null data; otherwise songsMap is null and this
        // throws NullPointerException. Unknown ids return null.
        return songsMap.get(persistentId);
    }


    /**
     * Replaces both collections instead of appending, and null clears them. Each song gets a
     * back-reference and its zero-based list position. If two songs share a persistent id, both
     * stay in the list but the map keeps the later one.
     */
    public void setSongs(List<LibraryResponse.LibraryResponseObject> itemData)
    {
        if (itemData == null)
        {
            songs = null;
            songsMap = null;
        }
        else
        {
            songs = new ArrayList<Song>();
            songsMap = new HashMap<Long, Song>();

            for (LibraryResponse.LibraryResponseObject itemObj : itemData)
            {
                Song song = new Song(itemObj);
                songs.add(song);
                songsMap.put(song.getPersistentId(), song);
                song.setPlaylist(this);
                song.setPlaylistLocation(songs.size() - 1);
            }
        }
    }


	@Override
	public int getIndex()
	{
		return index;
	}


	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}


	public String getSorting()
	{
		return sorting;
	}


	public void setSorting(String sorting)
	{
		this.sorting = sorting;
	}
}
