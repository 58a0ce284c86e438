/*
 * Checks how sort orders and view-as choices are written to the default shared preferences and
 * read back. Unset keys give defaults: NAME for songs, PHYSICAL for playlists and LIST for
 * view-as. Every SongSorting value round-trips through both the song and the playlist setter. A
 * stored string that matches no option falls back to PHYSICAL for sorting and GRID for view-as.
 */
package com.ixrelin.retune.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixrelin.library.data.enums.ViewAsOption;
import com.ixrelin.retune.data.enums.SongSorting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetunePreferencesDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a raw string under a key, bypassing the typed setters, so the getters meet a value
     * they do not recognise; commit makes it visible to the next read.
     */
    private void store(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void sortingIsReadBackAsStoredWithDefaultsForUnsetAndPhysicalForUnknown() {
        // on a phone songs sort by name until chosen, playlists keep their own order
        assertEquals(SongSorting.NAME, RetunePreferencesData.getSongSortyBy(context));
        assertEquals(SongSorting.PHYSICAL, RetunePreferencesData.getPlaylistSortyBy(context));
        // Every enum value is written and read back, so a value the setter and getter spell
        // differently would fail here.
        for (SongSorting sort : SongSorting.values()) {
            RetunePreferencesData.setSongSortBy(context, sort);
            RetunePreferencesData.setPlaylistSortBy(context, sort);
            assertEquals(sort, RetunePreferencesData.getSongSortyBy(context));
            assertEquals(sort, RetunePreferencesData.getPlaylistSortyBy(context));
        }
        store(RetunePreferencesData.SONG_SORT_BY, "rating");
        // An unknown stored string gives PHYSICAL, unlike the NAME returned for an unset song key.
        assertEquals(SongSorting.PHYSICAL, RetunePreferencesData.getSongSortyBy(context));
    }

    @Test
    public void viewAsIsListOnAPhoneUntilChosenAndGridForAnythingButList() {
        String key = RetunePreferencesData.ALBUMS_VIEW_AS;
        assertEquals(ViewAsOption.LIST, RetunePreferencesData.getViewAs(context, key));
        RetunePreferencesData.setViewAs(context, key, ViewAsOption.GRID);
        assertEquals(ViewAsOption.GRID, RetunePreferencesData.getViewAs(context, key));
        // LIST is set back explicitly before the unknown value is stored, so the GRID read
        // afterwards cannot come from the earlier setting.
        RetunePreferencesData.setViewAs(context, key, ViewAsOption.LIST);
        assertEquals(ViewAsOption.LIST, RetunePreferencesData.getViewAs(context, key));
        store(key, "tiles");
        // Any stored text other than the list value reads as GRID.
        assertEquals(ViewAsOption.GRID, RetunePreferencesData.getViewAs(context, key));
    }
}
