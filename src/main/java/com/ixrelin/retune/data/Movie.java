/*
 * Wraps one movie entry from a library response: the constructor reads its artist, album,
 * duration, container id, album persistent id and video flag once and exposes them read-only, and
 * a settable header is used for grouping in lists.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

public class Movie extends LibraryNamedWithArtworkObject
{
	private String artistName = "";
	private String albumName = "";
	private int movieTime = 0;
	private int containerItemId = 0;
	private long albumPersistentId = 0;
	private boolean hasVideo = false;
	private String header = "";


	public Movie(LibraryResponse.LibraryResponseObject movieData)
	{
		super(movieData);

		artistName = movieData.getString("asar");
		albumName = movieData.getString("asal");
		movieTime = movieData.getInt("astm");
		containerItemId = movieData.getInt("mcti");
		albumPersistentId = movieData.getLong("asai");
		// The aeHV field counts as video only when it is exactly 1; any other value gives false.
		hasVideo = movieData.getInt("aeHV") == 1 ? true : false;
	}


	@Override
	public int getDefaultImageResourceId(AdapterView<?> listView)
	{
		return R.attr.movie;
	}


	public String getArtistName()
	{
		return artistName;
	}


	public String getAlbumName()
	{
		return albumName;
	}


	public int getMovieTime()
	{
		return movieTime;
	}


	public int getContainerId()
	{
		return containerItemId;
	}


	public long getAlbumPersistentId()
	{
		return albumPersistentId;
	}
	
	
	public boolean doesHaveVideo()
	{
		return hasVideo;
	}


	public void setHeader(String header)
	{
		this.header = header;
	}


	@Override
	public String getHeader(boolean ignoreTheAndA)
	{
		// Falls back to the first character of name only when header is null. Since header starts
		// as an empty string, that fallback is reached only after setHeader(null).
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
}
