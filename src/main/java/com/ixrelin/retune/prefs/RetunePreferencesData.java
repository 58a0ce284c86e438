/*
 * Static helpers and key names for preferences kept in the default SharedPreferences. Sort orders
 * and view modes are written as their string names and mapped back to enum values when read. When
 * nothing has been stored, the result depends on the device: the song sort and the view mode each
 * pick one value for tablets and another for other devices.
 */
package com.ixrelin.retune.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixrelin.library.data.enums.ViewAsOption;
import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.retune.data.enums.SongSorting;

public class RetunePreferencesData {
	public static final String PREF_NAME = "global";
	
	public static final String USE_THEME = "useTheme";
	public static final String USE_THEME_DEFAULT = "Light";
	
	public static final String HALF_STARS = "halfStars";
	public static final boolean HALF_STARS_DEFAULT = false;
	
	public static final String REORDER_UP_NEXT_LIST_WITH_ARTWORK = "reorderUpNextWithArtwork";
	public static final boolean REORDER_UP_NEXT_LIST_WITH_ARTWORK_DEFAULT = false;
	
	public static final String RUN_IN_BACKGROUND = "runInBackground";
	public static final String USE_VOLUME_BUTTONS = "useVolumeButtons";
	public static final boolean USE_VOLUME_BUTTONS_DEFAULT = true;
	/**
	 * Not final, so the static block below can switch it off on API level 17 devices.
	 */
	public static boolean USE_LOCKSCREEN_CONTROLS_DEFAULT = true;
	public static final String USE_LOCKSCREEN_CONTROLS = "useLockscreenControls";
	public static final String PAUSE_ON_INCOMING_CALLS = "pauseOnIncomingCalls";
	public static final String DISCONNECT_AFTER_TIME = "disconnectAfterTime";
	public static final String SCREEN_LOCK = "screenLock";
	public static final boolean SCREEN_LOCK_DEFAULT = false;
	public static final String SHOW_RATING_ON_NOW_PLAYING = "showRatingOnNowPlayingScreen";
	public static final boolean SHOW_RATING_ON_NOW_PLAYING_DEFAULT = true;
	
	public static String SONG_SORT_BY = "song_sort_by";
	public static String PLAYLIST_SORT_BY = "playlist_sort_by";
	
	public static final int UP_NEXT_DEFAULT_VIEW = 2;
	public static final int NOW_PLAYING_DEFAULT_VIEW = 1;
	
	public static final int LIBRARY_VIEW_DEFAULT_VIEW = 1;
	
	public static final String VIEW_AS_TUNES_RADIO = "viewAsTunesRadio"; 
	
	public static String ALBUMS_VIEW_AS = "albums_view_as";
	
	public static final String DEFAULT_LIBRARY = "defaultLibrary";
	
	public static final String DEFAULT_VIEW_UPON_CONNECTION = "defaultViewUponConnection";
	public static final String DEFAULT_VIEW = "defaultView";
	
	public static final String LAST_VERSION = "lastVersion";
	
	static {
		// Lockscreen controls default to off only on SDK level 17; on every other level the
		// default stays true.
		if (Build.VERSION.SDK_INT == 17) {
			USE_LOCKSCREEN_CONTROLS_DEFAULT = false;
		}
	}
	
	/**
	 * An empty or missing entry means no sort was ever saved, so tablets get ARTIST and other
	 * devices get NAME; any other entry is decoded by getSortingFromName.
	 */
	public static SongSorting getSongSortyBy(Context aContext) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		// With an empty-string default, a missing key goes down the same branch as a stored empty
		// value.
		String storedSort = prefs.getString(RetunePreferencesData.SONG_SORT_BY, "");
		if (storedSort.equals("")) {
			return DisplayInformation.isTablet(aContext) ? SongSorting.ARTIST : SongSorting.NAME;
		} else {
			return getSortingFromName(storedSort);
		}
	}
	
	/**
	 * Same lookup as for songs, but under the playlist key, and PHYSICAL is returned when nothing
	 * is stored.
	 */
	public static SongSorting getPlaylistSortyBy(Context aContext) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		String storedSort = prefs.getString(RetunePreferencesData.PLAYLIST_SORT_BY, "");
		if (storedSort.equals("")) {
			return SongSorting.PHYSICAL;
		} else {
			return getSortingFromName(storedSort);
		}
	}
	
	/**
	 * Compares the stored string with each constant's getSort value in turn, so a string written
	 * by setSongSortBy(ARTIST) reads back as ARTIST. Any string that matches none of the four,
	 * including PHYSICAL's own, falls through to PHYSICAL.
	 */
	protected static SongSorting getSortingFromName(String aSortName) {
		SongSorting toReturn = SongSorting.PHYSICAL;
		
		if (aSortName.equals(SongSorting.NAME.getSort())) {
			toReturn = SongSorting.NAME;
		} else if (aSortName.equals(SongSorting.ARTIST.getSort())) {
			toReturn = SongSorting.ARTIST;
		} else if (aSortName.equals(SongSorting.ABLUM.getSort())) {
			toReturn = SongSorting.ABLUM;
		} else if (aSortName.equals(SongSorting.DATE_ADDED.getSort())) {
			toReturn = SongSorting.DATE_ADDED;
		}
		
		return toReturn;
	}
	
	public static void setSongSortBy(Context aContext, SongSorting aSort) {
		setSortyBy(aContext, SONG_SORT_BY, aSort);
	}
	
	public static void setPlaylistSortBy(Context aContext, SongSorting aSort) {
		setSortyBy(aContext, PLAYLIST_SORT_BY, aSort);
	}

	/**
	 * Stores the sort's getSort string under the given key. Because apply updates the in-memory
	 * map at once and writes to disk later, an immediate get sees the new value.
	 */
	protected static void setSortyBy(Context aContext, String aKey, SongSorting aSort) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(aKey, aSort.getSort());
		edit.apply();
	}
	
	/**
	 * The caller passes the key, so this one method serves every view-as setting; the option is
	 * saved as its getViewAs string.
	 */
	public static void setViewAs(Context aContext, String aKey, ViewAsOption aViewAs) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(aKey, aViewAs.getViewAs());
		edit.apply();
	}
	
	/**
	 * With nothing stored, tablets get GRID and other devices get LIST.
	 */
	public static ViewAsOption getViewAs(Context aContext, String aKey) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		String storedViewAs = prefs.getString(aKey, "");
		if (storedViewAs.equals("")) {
			return DisplayInformation.isTablet(aContext) ? ViewAsOption.GRID : ViewAsOption.LIST;
		} else {
			return getViewAsFromName(storedViewAs);
		}
	}
	
	/**
	 * Only the LIST string maps to LIST; every other string, known or not, comes back as GRID.
	 */
	protected static ViewAsOption getViewAsFromName(String aViewAsName) {
		ViewAsOption toReturn = ViewAsOption.GRID;
		
		if (aViewAsName.equals(ViewAsOption.LIST.getViewAs())) {
			toReturn = ViewAsOption.LIST;
		}
		
		return toReturn;
	}
}
