/*
 * Holds the remote player's now-playing state. updateSession parses each status response into
 * transport flags, track text, ids and timing, and reports whether the playing item changed.
 * Between responses the position is extrapolated locally from timeSongSet, which seekTo,
 * setPlayerStatus and updateSongTime keep consistent. The isCurrentItem overloads compare library
 * objects against the stored track fields. Artwork starts as themed placeholders until a setter
 * stores real bitmaps.
 */
package com.ixrelin.retune.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.data.enums.RepeatState;
import com.ixrelin.retune.data.enums.ShuffleState;
import com.ixrelin.retune.net.LibraryResponse;

import java.nio.ByteBuffer;
import java.util.Date;

public class PlayerSession implements Cloneable
{
	private int revisionNum = 1;
	private int playerStatus = PlayerState.DISABLED;
	private int shuffle = ShuffleState.OFF;
	private int repeat = RepeatState.NONE;
	private boolean geniusSupported = false;
	private boolean geniusShuffleSupported = false;
	private String song = null;
	private String artist = null;
	private String album = null;
	private long albumId = 0;
	private long remaining = 0;
	private long total = 0;
	private long elapsed = 0;
	private boolean isVideo = false;
	private int mediaKind = 0;
	/**
	 * Wall-clock milliseconds at which playback would have been at position 0; elapsed is derived
	 * as now minus this value.
	 */
	private long timeSongSet = 0;
	private boolean canRate = false;
	private int rating = 0;
	private boolean visualizerOn = false;
	private String realArtistName = null;
	private int radioSkipsLefts = 0;
	private String radioStationName = "";
	private int databaseId = 0;
	private int playlistId = 0;
	private int containerItemId = 0;
	private int itemId = 0;
	/**
	 * Set by any artwork setter and cleared by resetAlbumArtwork, so it tells real artwork apart
	 * from placeholders.
	 */
	private boolean artworkLoaded = false;

	private Bitmap albumArtwork;
	private Bitmap mediumAlbumArtwork;
	private Bitmap largeAlbumArtwork;


	public PlayerSession()
	{
		resetAlbumArtwork();
	}


	/**
	 * Each call overwrites the parsed fields. The result is true only when one of the four ids
	 * packed in canp differs from the previous response.
	 */
	public synchronized boolean updateSession(LibraryResponse.LibraryResponseObject statusUpdate)
	{
		revisionNum = statusUpdate.getInt("cmsr");
		playerStatus = statusUpdate.getInt("caps");
		shuffle = statusUpdate.getInt("cash");
		repeat = statusUpdate.getInt("carp");
		geniusSupported = statusUpdate.containsKey("ceGS");
		geniusShuffleSupported = statusUpdate.getInt("casc") == 1;
		radioSkipsLefts = statusUpdate.getInt("caks");
		song = statusUpdate.getString("cann");
		artist = statusUpdate.getString("cana");
		album = statusUpdate.getString("canl");
		albumId = statusUpdate.getLong("asai");
		mediaKind = statusUpdate.getInt("cmmk");
		visualizerOn = statusUpdate.getInt("cavs") == 1;
		// isVideo is true only for the listed mediaKind values and false for all others; isSong
		// uses a separate, different list.
		isVideo = mediaKind == 2 || mediaKind == 1024 || mediaKind == 64 || mediaKind == 6 || mediaKind == 36 || mediaKind == 2097154
				|| mediaKind == 32 || mediaKind == 32832 || mediaKind == 32770;

		// updateSongData runs before realArtistName is touched, so realArtistName is reset to
		// artist only when the item changed. Otherwise a value stored through setRealArtistName
		// survives later status updates.
		boolean songChanged = updateSongData(statusUpdate.getByteArray("canp"));
		radioStationName = statusUpdate.getString("ceNR") != null ? statusUpdate.getString("ceNR") : "";
		if (songChanged)
			realArtistName = artist;

		if (statusUpdate.containsKey("cast")) {
			// Without cant, remaining equals total, so elapsed is 0. For example, cast 200000 and
			// cant 150000 give elapsed 50000 and put timeSongSet 50000 ms before now.
			remaining = statusUpdate.containsKey("cant") ? statusUpdate.getInt("cant") : statusUpdate.getInt("cast");
			total = statusUpdate.getInt("cast");
			elapsed = total - remaining;
			timeSongSet = (new Date()).getTime() - elapsed;
		}
		else {
			// With no cast key all three timing values are cleared, but timeSongSet keeps its
			// previous value.
			remaining = total = elapsed = 0;
		}

		return songChanged;
	}


	/**
	 * Reads four big-endian ints in the order database, playlist, container item, item. A null
	 * array yields all zeros, and a non-null array shorter than 16 bytes makes getInt throw
	 * BufferUnderflowException.
	 */
	private boolean updateSongData(byte[] byteData)
	{
		int dId = 0;
		int pId = 0;
		int iId = 0;
		int cId = 0;

		if (byteData != null)
		{
			ByteBuffer buff = ByteBuffer.wrap(byteData);
			dId = buff.getInt();
			pId = buff.getInt();
			cId = buff.getInt();
			iId = buff.getInt();
		}

		boolean dataChanged = dId != databaseId || pId != playlistId || iId != itemId || cId != containerItemId;
		databaseId = dId;
		playlistId = pId;
		itemId = iId;
		containerItemId = cId;
		
		// Rating is allowed only for items from the current library database; for any other
		// database the stored rating is cleared to 0.
		if (databaseId == LibraryInformation.getInstance().getCurrentDatabase().getId())
			canRate = true;
		else {
			canRate = false;
			rating = 0;
		}

		return dataChanged;
	}


	/**
	 * Matches when name, artist and album all agree under areEqual, so two nulls count as equal.
	 * The ternary binds last, which makes the second line a plain AND.
	 */
	public synchronized boolean isCurrentItem(Song item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getArtistName(), getArtist());
		currentItem = currentItem && areEqual(item.getAlbumName(), getAlbum()) ? true : false;
		return currentItem;
	}


	public synchronized boolean isCurrentItem(Movie item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getArtistName(), getArtist());
		currentItem = currentItem && areEqual(item.getAlbumName(), getAlbum()) ? true : false;
		return currentItem;
	}


	public synchronized boolean isCurrentItem(TunesRadioStation item)
	{
    if (LibraryInformation.getInstance().getTunesRadioDatabase() == null)
      return false;

		boolean currentItem = LibraryInformation.getInstance().getTunesRadioDatabase().getId() == databaseId;
		currentItem = currentItem && item.getName().equals(radioStationName) ? true : false;
		return currentItem;
	}


	public synchronized boolean isCurrentItem(Rental item)
	{
		// Rentals put director in the artist slot and getAlbumStuff in the album slot.
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getDirector(), getArtist());
		currentItem = currentItem && areEqual(item.getAlbumStuff(), getAlbum()) ? true : false;
		return currentItem;
	}

	public synchronized boolean isCurrentItem(RadioStation item)
	{
		// Radio stations are matched only by id against containerItemId, not by text fields.
		return item.getId() == containerItemId;
	}


	/**
	 * The remaining overloads reuse the three-field match with kind-specific fields: series and
	 * category here, creator and series for podcasts, teacher and course for classes, author and
	 * series for audiobooks.
	 */
	public synchronized boolean isCurrentItem(TVShow item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getSeriesName(), getArtist());
		currentItem = currentItem && areEqual(item.getCategory(), getAlbum()) ? true : false;
		return currentItem;
	}


	public synchronized boolean isCurrentItem(Podcast item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getPodcastCreator(), getArtist());
		currentItem = currentItem && areEqual(item.getSeriesName(), getAlbum()) ? true : false;
		return currentItem;
	}


	
	public synchronized boolean isCurrentItem(CourseClass item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getTeacher(), getArtist());
		currentItem = currentItem && areEqual(item.getCourseName(), getAlbum()) ? true : false;
		return currentItem;
	}


	public synchronized boolean isCurrentItem(AudioBook item)
	{
		boolean currentItem = areEqual(item.getName(), getSong()) && areEqual(item.getAuthor(), getArtist());
		currentItem = currentItem && areEqual(item.getSeriesName(), getAlbum()) ? true : false;
		return currentItem;
	}


	/**
	 * Rebases timeSongSet so that elapsed becomes milliseconds, then forces a recompute even when
	 * not playing. For example, seekTo(30000) gives elapsed 30000 and remaining total minus 30000,
	 * clamped at 0.
	 */
	public synchronized void seekTo(long milliseconds)
	{
		long curTime = (new Date()).getTime();
		timeSongSet = curTime - milliseconds;
		updateSongTime(true);
	}


	public synchronized void updateSongTime()
	{
		updateSongTime(false);
	}


	public synchronized void updateSongTime(boolean override)
	{
		// The clock advances only while playing unless override is set, so a paused session keeps
		// its last elapsed value. With total 200000 and timeSongSet 210000 ms ago, elapsed is
		// capped at 200000 and remaining becomes 0.
		if (playerStatus == PlayerState.PLAYING || override)
		{
			long curTime = (new Date()).getTime();
			elapsed = curTime - timeSongSet;
			if (elapsed > total)
				elapsed = total;
	
			remaining = total - elapsed;
			if (remaining < 0)
				remaining = 0;
		}
	}


	/**
	 * Restores themed placeholders for the small and large slots, using the hd large placeholder
	 * on 10-inch tablets and md otherwise. The medium slot has no placeholder and is set to null.
	 */
	public synchronized void resetAlbumArtwork()
	{
		artworkLoaded = false;
		albumArtwork = ((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums)).getBitmap();
		mediumAlbumArtwork = null;
		if (DisplayInformation.is10InTablet(RetuneApplication.getAppContext()))
			largeAlbumArtwork = ((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_hd)).getBitmap();
		else
			largeAlbumArtwork = ((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_md)).getBitmap();
	}


	@Override
	public synchronized PlayerSession clone()
	{
		// new PlayerSession() loads fresh placeholders first. Copied bitmaps replace them only
		// when non-null, and the copy shares the same Bitmap objects.
		PlayerSession ps = new PlayerSession();
		ps.revisionNum = revisionNum;
		ps.playerStatus = playerStatus;
		ps.shuffle = shuffle;
		ps.repeat = repeat;
		ps.geniusSupported = geniusSupported;
		ps.geniusShuffleSupported = geniusShuffleSupported;
		ps.song = song;
		ps.artist = artist;
		ps.album = album;
		ps.albumId = albumId;
		ps.remaining = remaining;
		ps.total = total;
		ps.elapsed = elapsed;
		ps.isVideo = isVideo;
		ps.mediaKind = mediaKind;
		ps.timeSongSet = timeSongSet;
		ps.canRate = canRate;
		ps.rating = rating;
		ps.visualizerOn = visualizerOn;
		ps.realArtistName = realArtistName;
		ps.radioSkipsLefts = radioSkipsLefts;
		ps.radioStationName = radioStationName;
		ps.databaseId = databaseId;
		ps.playlistId = playlistId;
		ps.containerItemId = containerItemId;
		ps.itemId = itemId;
		ps.artworkLoaded = artworkLoaded;

		if (albumArtwork != null)
			ps.albumArtwork = albumArtwork;

		if (mediumAlbumArtwork != null)
			ps.mediumAlbumArtwork = mediumAlbumArtwork;

		if (largeAlbumArtwork != null)
			ps.largeAlbumArtwork = largeAlbumArtwork;

		return ps;
	}


	public boolean areEqual(String str1, String str2)
	{
		// Two nulls are equal; a null and a non-null string are not.
		return str1 != null ? str1.equals(str2) : str1 == str2;
	}


	public boolean canRateItem()
	{
		// Rating is offered only while a song title is present, even if canRate is true.
		return song == null ? false : canRate;
	}
	
	
	public int getRating() {
		return rating;
	}
	
	
	public void setRating(int val) {
		rating = val;
	}


	public boolean isGeniusSupported()
	{
		return geniusSupported;
	}


	public int getRevisionNumber()
	{
		return revisionNum;
	}


	public synchronized Bitmap getAlbumArtwork()
	{
		return albumArtwork;
	}


	public synchronized void setAlbumArtwork(Bitmap bmp)
	{
		artworkLoaded = true;
		albumArtwork = bmp;
	}


	public synchronized Bitmap getMediumAlbumArtwork()
	{
		return mediumAlbumArtwork;
	}


	public synchronized void setMediumAlbumArtwork(Bitmap bmp)
	{
		artworkLoaded = true;
		mediumAlbumArtwork = bmp;
	}


	public synchronized Bitmap getLargeAlbumArtwork()
	{
		return largeAlbumArtwork;
	}


	public synchronized void setLargeAlbumArtwork(Bitmap bmp)
	{
		artworkLoaded = true;
		largeAlbumArtwork = bmp;
	}


	public boolean isArtworkLoaded()
	{
		return artworkLoaded;
	}


	public String getSong()
	{
		return song;
	}


	public String getAlbum()
	{
		return album;
	}


	public long getAlbumId()
	{
		return albumId;
	}


	public String getArtist()
	{
		return artist;
	}


	public int getRepeatStatus()
	{
		return repeat;
	}


	public void setRepeatStatus(int status)
	{
		repeat = status;
	}


	public int getShuffleStatus()
	{
		return shuffle;
	}


	public void setShuffleStatus(int status)
	{
		shuffle = status;
	}


	public int getPlayerStatus()
	{
		return playerStatus;
	}


	public long getTotal()
	{
		return total;
	}


	public long getElapsed()
	{
		return elapsed;
	}


	public long getRemaining()
	{
		return remaining;
	}


	public boolean isVideo()
	{
		return isVideo;
	}


	public synchronized void setPlayerStatus(int status)
	{
		playerStatus = status;
		if (status == PlayerState.PLAYING)
		{
			// Switching to PLAYING re-anchors timeSongSet at the current elapsed value. The local
			// clock then resumes from the paused position instead of jumping by the time spent
			// paused.
			timeSongSet = (new Date()).getTime() - elapsed;
			updateSongTime(true);
		}
	}


	public int getDatabaseId()
	{
		return databaseId;
	}


	public int getPlaylistId()
	{
		return playlistId;
	}


	public int getItemId()
	{
		return itemId;
	}


	public int getContainerItemId()
	{
		return containerItemId;
	}


	public int getMediaKind()
	{
		return mediaKind;
	}


	/**
	 * Tunes radio playback counts as a song whatever mediaKind is. Otherwise the listed values
	 * return false and every other value returns true.
	 */
	public boolean isSong()
	{
		if (isPlayingTunesRadioStation())
			return true;

		switch (mediaKind)
		{
			case 2:
			case 1024:
			case 6:
			case 8:
			case 4:
			case 64:
			case 36:
			case 2097158:
			case 2097154:
			case 32770:
			case 7:
			case 2097156:
			case 2097152:
				return false;

			default:
				return true;
		}
	}


	public boolean isVisualizerOn()
	{
		return visualizerOn;
	}


	public void setVisualizerOn(boolean visualizerOn)
	{
		this.visualizerOn = visualizerOn;
	}


	public String getRealArtistName()
	{
		return realArtistName;
	}


	public void setRealArtistName(String artist)
	{
		this.realArtistName = artist;
	}


	public boolean isGeniusShuffleSupported()
	{
		return geniusShuffleSupported;
	}


	public int getRadioSkipsLefts()
	{
		return radioSkipsLefts;
	}


	public String getRadioStationName()
	{
		return radioStationName;
	}


	public boolean isPlayingTunesRadioStation()
	{
		boolean usingDbId = false;
		LibraryTunesRadioDatabase stationDb = LibraryInformation.getInstance().getTunesRadioDatabase();
		if (stationDb != null)
			usingDbId = stationDb.getId() == databaseId;

		// A non-empty station name is enough on its own. Otherwise the result is whether
		// databaseId equals the tunes radio database id, or false when that database is unknown.
		return radioStationName != null && !radioStationName.equals("") ? true : usingDbId;
	}
}
