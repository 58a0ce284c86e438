/*
 * Robolectric tests of the settings screen, driven through a RetuneHost that runs the main looper
 * and serves the app's activity, service and alarm requests. The first test opens settings from a
 * connected session and switches to the dark theme. It then checks keep-screen-on, the licences,
 * thanks and donate dialogs, and that the theme carries back to the library screen. The second
 * test opens the settings fragment directly and checks each key's stored default and how the list
 * values are parsed. Both read the default SharedPreferences, and tap and fragment need the
 * settings fragment in the front activity.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.ui.fragments.RetunePreferencesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * The same default store the app's settings write to, so assertions read what a choice stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInSession session;
    private RetuneHost host;

    @After
    public void stop() {
        // Only one teardown runs: the session's stop when the first test made one, else the host's
        // shutdown, which finishes activities, destroys services and clears RetuneHost.active.
        if (session != null) session.stop();
        else if (host != null) host.shutdown();
    }

    /** Taps the preference with the given key in the settings list; returns the dialog it opens. */
    private AlertDialog tap(String key) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        // Walks the adapter rows rather than the visible children, so a preference scrolled off
        // screen is still found; the row index serves as both position and id.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            Object item = list.getAdapter().getItem(row);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, row, row);
                // Running the looper lets the click's dialog be built and shown before it is
                // fetched as the latest dialog.
                host.step();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Looked up again on each call from the activity in front, so it follows a recreated or newly
     * started settings activity.
     */
    private RetunePreferencesFragment fragment() {
        for (Fragment fragment : host.current().getFragmentManager().getFragments()) {
            if (fragment instanceof RetunePreferencesFragment) return (RetunePreferencesFragment) fragment;
        }
        throw new AssertionError("no settings");
    }

    /**
     * Resolving with references followed gives the final drawable id behind a theme attribute,
     * which tells which theme the activity was created with.
     */
    private static int resolve(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    @Test
    public void settingsChangeTheThemeAndOpenTheLicencesThanksAndDonateDialogs() throws Exception {
        session = new StandInSession();
        host = session.host;
        // waitFor steps the host and sleeps 20 ms between polls, for at most 5000 ms.
        session.connect().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertNotNull(host.waitFor(RetunePreferencesActivity.class, 5000));
        assertTrue(host.waitForText("Light theme", 5000));

        AlertDialog themes = tap("useTheme");
        // Item 1 of the theme dialog must be the entry whose stored value is "Dark".
        themes.getListView().performItemClick(null, 1, 1);
        host.step();
        assertEquals("Dark", prefs.getString("useTheme", null));
        assertTrue(host.waitForText("Dark theme", 5000));
        assertEquals(R.drawable.bg_empty_albums_dark, resolve(host.current(), R.attr.bg_empty_albums));

        // Plugging in first sends a sticky battery broadcast with AC power, which the screen-lock
        // setting is checked against.
        host.power(true);
        tap("screenLock");
        assertTrue((host.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebView licences = tap("licenses").findViewById(R.id.webView);
        assertEquals("file:///android_asset/license.html", shadowOf(licences).getLastLoadedUrl());
        try (InputStream page = host.current().getAssets().open("license.html")) {
            String text = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            for (String library : new String[] {"support-v4", "drag-sort-listview", "JmDNS", "ACRA"}) assertTrue(library, text.contains(library));
        }
        TextView thanks = tap("special_thanks").findViewById(R.id.thanks);
        assertEquals(host.current().getString(R.string.special_thanks_content), thanks.getText().toString());
        // Picking the first donate entry starts an intent without a component, which step records
        // in leftApp instead of building an activity.
        tap("donate").getListView().performItemClick(null, 0, 0);
        host.step();
        Intent link = host.leftApp.get(host.leftApp.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://www.paypal.com/"));

        // Back finishes settings; the next step destroys it and restarts and resumes the activity
        // below, which must now resolve dark resources.
        host.current().onBackPressed();
        LibraryViewActivity library = host.waitFor(LibraryViewActivity.class, 5000);
        assertEquals(R.drawable.bg_empty_albums_dark, resolve(library, R.attr.bg_empty_albums));
    }

    @Test
    public void theSettingsHoldEveryKeyTheCodeReadsWithDefaultsAndValuesItParses() {
        // commit writes synchronously, so the out-of-range value is stored before the activity
        // reads it.
        prefs.edit().putString("defaultView", "15").commit();
        host = new RetuneHost();
        // With no headers and a named fragment, the activity shows the settings fragment alone.
        host.start(new Intent(RuntimeEnvironment.getApplication(), RetunePreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RetunePreferencesFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
        // a default view past the last one is reset; opening stores each setting's default
        assertEquals("0", prefs.getString("defaultView", null));
        // Value types matter: list settings store strings and switches store Booleans, and getAll
        // returns them unconverted, so a Boolean stored as "true" would fail.
        Map<String, Object> defaults = Map.of("useTheme", "Light", "defaultViewUponConnection", "0", "disconnectAfterTime", "0",
                "showRatingOnNowPlayingScreen", true, "halfStars", false, "reorderUpNextWithArtwork", false, "runInBackground", true,
                "useLockscreenControls", RetunePreferencesData.USE_LOCKSCREEN_CONTROLS_DEFAULT, "useVolumeButtons", true,
                "pauseOnIncomingCalls", false);
        for (Map.Entry<String, Object> setting : defaults.entrySet()) {
            assertNotNull(setting.getKey(), fragment().findPreference(setting.getKey()));
            assertEquals(setting.getKey(), setting.getValue(), prefs.getAll().get(setting.getKey()));
        }
        // The default of true means this passes only when false is actually stored.
        assertEquals(false, prefs.getBoolean("screenLock", true));

        String[][] views = {{"defaultView", "default_view_titles"}, {"defaultViewUponConnection", "default_view_titles_upon_connection"}};
        for (String[] view : views) {
            ListPreference choice = (ListPreference) fragment().findPreference(view[0]);
            String[] titles = host.current().getResources().getStringArray(
                    host.current().getResources().getIdentifier(view[1], "array", host.current().getPackageName()));
            // Each entry value goes through the change listener; the summary must contain the
            // title at the index the value parses to, so value "2" must show titles[2].
            for (CharSequence value : choice.getEntryValues()) {
                choice.getOnPreferenceChangeListener().onPreferenceChange(choice, value);
                assertTrue(choice.getSummary().toString().contains(titles[Integer.parseInt(value.toString())]));
            }
        }
        CharSequence[] waits = ((ListPreference) fragment().findPreference("disconnectAfterTime")).getEntryValues();
        // A value that is not an integer throws NumberFormatException and fails the test.
        for (CharSequence wait : waits) Integer.parseInt(wait.toString());
        assertTrue("never disconnects", Integer.parseInt(waits[waits.length - 1].toString()) < 0);
        CharSequence[] themes = ((ListPreference) fragment().findPreference("useTheme")).getEntryValues();
        // The first theme value must map to the light style and the second to the dark one.
        assertEquals(R.style.Retune_Theme_Light, RetuneApplication.getThemeResource(themes[0].toString()));
        assertEquals(R.style.Retune_Theme_Dark, RetuneApplication.getThemeResource(themes[1].toString()));
    }
}
