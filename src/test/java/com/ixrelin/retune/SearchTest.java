package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.SearchView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.LibraryNamedObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Stays null until the test builds it, so a failure inside the StandInSession constructor
     * leaves nothing to stop.
     */
    private StandInSession session;

    @After
    public void stop() {
        if (session != null) session.stop();
    }

    /** Opens search from the library view's menu. */
    public static SearchViewActivity open(StandInSession session) {
        ((LibraryViewActivity) session.host.current()).onOptionsItemSelected(new RoboMenuItem(R.id.search));
        // The menu item carries only the search id; handling it is what starts SearchViewActivity,
        // which is then waited for for up to five seconds.
        return session.host.waitFor(SearchViewActivity.class, 5000);
    }

    /** Types the text into the search box and waits until the results are the expected names, in order. */
    public static ItemsDisplayer type(StandInSession session, SearchViewActivity search, String text, String... expected) {
        ItemsDisplayer results = type(search, text);
        // The wait gives up quietly after its ten-second cap, so the assertion below is what turns
        // a timeout into a failure that shows the names last seen.
        await(session, () -> names(results).equals(List.of(expected)));
        assertEquals(List.of(expected), names(results));
        return results;
    }

    /**
     * Sets the query without submitting it and returns the list straight away, for callers whose
     * expected results are not a fixed list of names.
     */
    private static ItemsDisplayer type(SearchViewActivity search, String text) {
        ((SearchView) search.getActionBar().getCustomView()).setQuery(text, false);
        // the fragment's root takes the fragment's id, so the list is its child
        return (ItemsDisplayer) ((ViewGroup) search.findViewById(R.id.searchItems)).getChildAt(0);
    }

    private static void await(StandInSession session, BooleanSupplier condition) {
        // Ten-second cap; each round hands the host 20 ms before the condition is checked again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) session.host.run(20);
    }

    /** Taps the result row with the given name. */
    public static void tap(StandInSession session, ItemsDisplayer results, String name) {
        // The row position comes from the names shown now, so the list must already hold the
        // expected results before a tap.
        int row = names(results).indexOf(name);
        results.getListView().performItemClick(null, row, row);
        // One host step lets the work started by the click run, such as starting the next
        // activity.
        session.host.step();
    }

    private static List<String> names(ItemsDisplayer results) {
        List<String> names = new ArrayList<>();
        // A list with no items yet gives an empty name list rather than failing; each item must be
        // a LibraryNamedObject.
        if (results.getItems() != null) for (Object item : results.getItems()) names.add(((LibraryNamedObject) item).getName());
        return names;
    }

    @Test
    public void typingSearchesEveryKindInSectionsAndResultsOpenOrPlay() throws Exception {
        session = new StandInSession();
        assertNotNull(session.connect());
        SearchViewActivity search = open(session);
        // A single letter matches items of every kind, so this uses the overload that does not
        // wait for fixed names.
        ItemsDisplayer all = type(search, "a");
        Set<String> kinds = new TreeSet<>();
        await(session, () -> {
            // The set is rebuilt on every poll, so it reflects only the items currently shown.
            kinds.clear();
            for (Object item : all.getItems() == null ? List.of() : all.getItems()) kinds.add(item.getClass().getSimpleName());
            // Ten distinct item classes, which the TreeSet keeps in alphabetical order for the
            // string compared below.
            return kinds.size() == 10;
        });
        assertEquals("[Album, Artist, AudioBookAlbum, Course, Movie, Podcast, PodcastSeries, Series, Song, TVShow]", kinds.toString());
        // a new search while one runs replaces it
        type(search, "e");
        // "Desert Lines" has no "a" in it, so its presence shows the "e" results replaced the
        // earlier "a" search.
        await(session, () -> names(all).contains("Desert Lines"));
        ItemsDisplayer results = type(session, search, "harbo", "Harbour Lights", "The Long Harbour", "Harbor Watch");
        String shown = RetuneHost.visibleText(search);
        // (?s) lets .* span the remaining lines; each section header (Albums, Movies, TV series)
        // sits directly above its one result.
        assertTrue(shown, shown.matches("(?s)Albums\nHarbour Lights\nMovies\nThe Long Harbour\nTV series\nHarbor Watch\n.*"));

        tap(session, results, "Harbour Lights");
        // An album result opens its song list, here showing its track "Late Tram".
        assertNotNull(session.host.waitFor(SongsViewActivity.class, 5000));
        assertTrue(session.host.waitForText("Late Tram", 5000));
        session.host.current().onBackPressed();
        // The same search activity instance must come back to the front, with its results still
        // usable for the next tap.
        assertEquals(search, session.host.waitFor(SearchViewActivity.class, 5000));
        // A movie result plays directly instead of opening a screen.
        tap(session, results, "The Long Harbour");
        waitUntilPlaying("The Long Harbour");

        results = type(session, search, "quiet", "Quiet Streets", "The Quiet Coast");
        tap(session, results, "Quiet Streets");
        waitUntilPlaying("Quiet Streets");
        // A song result plays, while an audiobook result opens a screen listing its parts.
        tap(session, results, "The Quiet Coast");
        assertNotNull(session.host.waitFor(AudioBooksViewActivity.class, 5000));
        assertTrue(session.host.waitForText("Part 2", 5000));
    }

    private void waitUntilPlaying(String name) {
        long end = System.currentTimeMillis() + 5000;
        while (!name.equals(session.server.nowPlaying()) && System.currentTimeMillis() < end) session.host.run(50);
        assertEquals(name, session.server.nowPlaying());
    }
}
