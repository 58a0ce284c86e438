/*
 * Drives the library screens the way a user would, using a connected StandInSession. The tests
 * cover side-bar views, list and grid display, sorting, drilling from artist to album to songs,
 * playing by tap, rental confirmation, load-error dialogs and a row's drop-down. The helpers find
 * the last visible ItemsDisplayer on the front screen and read its adapter, unwrapping header
 * adapters. They tap rows by name and answer dialogs by fragment tag. All waiting goes through
 * until(), which steps the host and polls a condition for up to 8 s of wall-clock time.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.SectionIndexer;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.ui.components.ImageWithDropDown;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.notifications.NotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The library view, drilling down and playing, run against the stand-in library as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    private StandInSession session;
    private RetuneHost host;

    @Before
    public void start() throws Exception {
        session = new StandInSession();
        host = session.host;
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void opensOnDefaultViewAndEverySideBarViewListsItsItemsAsListAndGrid() {
        // The preference must be written before connect() so the library view opens on view "9",
        // whose title is expected to be "Movies".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("defaultView", "9").commit();
        LibraryViewActivity library = session.connect();
        assertEquals("Movies", library.getTitle().toString());
        assertTrue(waitForItem("Red Canyon"));

        // Each entry is a name expected in the list after tapping that side-bar position, so the
        // order of both arrays must match the side bar.
        String[] shown = {"Evening", "Nora Vale", "Harbour Lights", "Late Tram", "Jazz", "Tom Reed", "Rock Mix", "News",
                "Rock Road", "Red Canyon", "Night Train", "Harbor Watch", "Night Sky Talk", "Intro to Botany", "The Quiet Coast"};
        // true marks the views whose "view as" menu is exercised; for example index 1 flips to
        // grid and back, while index 0 is left alone.
        boolean[] grid = {false, true, true, false, false, false, true, false, true, true, true, true, true, true, true};
        for (int view = 0; view < shown.length; view++) {
            ((ViewGroup) library.findViewById(R.id.views_items)).getChildAt(view).performClick();
            host.step();
            // Side-bar views replace the list inside the same activity, unlike the drill-downs
            // that start new ones.
            assertTrue(host.current() == library);
            assertTrue(shown[view], waitForItem(shown[view]));
            Adapter adapter = unwrap(list().getListAdapter());
            // A sectioned adapter may build its sections after its items, so it is given time to
            // produce at least one.
            if (adapter instanceof SectionIndexer) {
                assertTrue(shown[view], until(() -> ((SectionIndexer) adapter).getSections().length > 0));
            }
            // View 4 must show section letters between the items, for example "C" above
            // "Classical".
            if (view == 4) assertTrue(RetuneHost.visibleText(library).contains("C\nClassical\nI\nIndie\n"));
            if (grid[view]) {
                // Option 1 switches to grid and option 0 back to list, so each grid-capable view
                // ends as a list for the next round.
                for (int option : new int[] {1, 0}) {
                    shadowOf(library).clickMenuItem(R.id.view_as);
                    choose("viewAsDialog", option);
                    // The display kind is recognised only by the adapter's class name containing
                    // "Grid".
                    assertEquals(shown[view], option == 1, unwrap(list().getListAdapter()).getClass().getSimpleName().contains("Grid"));
                    assertTrue(shown[view], waitForItem(shown[view]));
                }
            }
        }
    }

    @Test
    public void songsSortThroughTheSortMenu() {
        LibraryViewActivity library = session.connect();
        library.selectView(3);
        assertTrue(waitForItem("Late Tram"));
        // Before any sorting the first song is "7 Bridges".
        assertEquals("7 Bridges", names().get(0));

        shadowOf(library).clickMenuItem(R.id.sort);
        // With no choice made yet, the sort dialog shows position 2 checked.
        assertEquals(2, checked("sortByDialog"));
        choose("sortByDialog", 3);
        // Each re-sort reloads the list, so the first name is polled until the reload lands.
        assertTrue(until(() -> !names().isEmpty() && names().get(0).equals("Sonata in Grey")));

        // the dialog shows the chosen sorting again
        shadowOf(library).clickMenuItem(R.id.sort);
        // Reopening the dialog after choosing 3 must show 3 checked.
        assertEquals(3, checked("sortByDialog"));
        choose("sortByDialog", 1);
        assertTrue(until(() -> !names().isEmpty() && names().get(0).equals("Dust and Chrome")));
    }

    @Test
    public void drillsDownFromArtistToAlbumsToSongs() {
        LibraryViewActivity library = session.connect();
        library.selectView(1);
        tap("Max Rivera");
        // Tapping an artist opens a separate albums activity, so the helper waits for the new
        // front screen.
        assertTrue(host.waitFor(AlbumsViewActivity.class, 5000) != null);
        assertTrue(waitForItem("Road Songs"));
        tap("Desert Lines");
        assertTrue(host.waitFor(SongsViewActivity.class, 5000) != null);
        assertTrue(waitForItem("Cactus Moon"));
        // Only the album's two songs are listed, in this order.
        assertEquals(List.of("Dust and Chrome", "Cactus Moon"), names());
    }

    @Test
    public void anAudiobookWithAHighPersistentIdListsItsParts() {
        LibraryViewActivity library = session.connect();
        library.selectView(14);
        tap("The Quiet Coast");
        assertTrue(host.waitFor(AudioBooksViewActivity.class, 5000) != null);
        assertTrue(waitForItem("Part 2"));
    }

    @Test
    public void tappingASongPlaysItInTheLibrary() {
        LibraryViewActivity library = session.connect();
        library.selectView(3);
        tap("Late Tram");
        // The check is on the library's own now-playing value, not on what the app displays.
        assertTrue(until(() -> "Late Tram".equals(session.server.nowPlaying())));
    }

    @Test
    public void aRentalAsksBeforeItStarts() {
        LibraryViewActivity library = session.connect();
        library.selectView(10);
        // cancelled, the question comes again on the next tap
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // Reset so that getLatestAlertDialog only sees the dialog raised by this tap.
            ShadowAlertDialog.reset();
            tap("Night Train");
            assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Start rental".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            // Nothing may play until the question is answered.
            assertNull(session.server.nowPlaying());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        }
        assertTrue(until(() -> "Night Train".equals(session.server.nowPlaying())));
    }

    @Test
    public void artistAndAlbumLoadFailuresShowTheirError() {
        LibraryViewActivity library = session.connect();
        // after a trip to the home screen, errors still show
        host.home();
        host.returnToApp();
        int[] messages = {R.string.failed_to_get_all_artists, R.string.failed_to_get_all_albums};
        NotificationType[] failures = {NotificationType.GET_ALL_ARTISTS_FAILED, NotificationType.GET_ALL_ALBUMS_FAILED};
        for (int x = 0; x < failures.length; x++) {
            // Failures are injected by emitting the notification directly, with an error body of
            // code 500.
            NotificationEmitter.getInstance().emitNotification(failures[x], new ErrorCodeBody(500, "failed"));
            // The error dialog is found by the fragment tag "dialog".
            AlertDialog shown = dialog("dialog");
            assertTrue(shadowOf(shown).getMessage().toString().startsWith(library.getString(messages[x])));
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A step after dismissing lets the dialog close before the next failure is emitted.
            host.step();
        }
    }

    @Test
    public void aRowsDropDownRunsTheEntryItNames() {
        LibraryViewActivity library = session.connect();
        library.selectView(3);
        assertTrue(waitForItem("Late Tram"));

        tap("Late Tram");
        assertTrue(until(() -> "Late Tram".equals(session.server.nowPlaying())));
        // Row 0 is "7 Bridges", the first song, so "play next" must put it at the head of the
        // library's up-next list.
        chooseInDropDown(0, R.string.play_next);
        assertTrue(until(() -> session.server.upNext().get(0).equals("7 Bridges")));

        chooseInDropDown(0, R.string.rate);
        // The rating dialog is a fragment tagged "ratingDialog", opened by the drop-down's rate
        // entry.
        DialogFragment rating = (DialogFragment) library.getFragmentManager().findFragmentByTag("ratingDialog");
        assertTrue(rating != null && rating.getDialog().isShowing());
        RatingBar bar = (RatingBar) rating.getDialog().findViewById(R.id.ratingBar);
        // The listener is called directly with fromUser true, as a user's drag would call it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        // The library stores 20 per star, so 4 stars become 80.
        assertTrue(until(() -> session.server.rating("7 Bridges") == 80));
    }

    // ---- helpers ----

    /** The list shown last on the front screen. */
    private ItemsDisplayer list() {
        List<ItemsDisplayer> found = new ArrayList<>();
        collect(host.current().getWindow().getDecorView(), found);
        // Returns null when no visible list exists; the last one found is taken because collect
        // walks the tree depth first.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with everything
     * under it. An ItemsDisplayer's own children are not searched.
     */
    private static void collect(View view, List<ItemsDisplayer> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ItemsDisplayer) found.add((ItemsDisplayer) view);
        else if (view instanceof ViewGroup) {
            for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) collect(((ViewGroup) view).getChildAt(x), found);
        }
    }

    /**
     * A list with header or footer views hands out a HeaderViewListAdapter, so the real adapter is
     * taken from inside it.
     */
    private static Adapter unwrap(Adapter adapter) {
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /**
     * Returns an empty list when no list is shown. Items that are not LibraryNamedObject, such as
     * headers, are left out.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        ItemsDisplayer list = list();
        Adapter adapter = list == null ? null : unwrap(list.getListAdapter());
        for (int x = 0; adapter != null && x < adapter.getCount(); x++) {
            if (adapter.getItem(x) instanceof LibraryNamedObject) names.add(((LibraryNamedObject) adapter.getItem(x)).getName());
        }
        return names;
    }

    /**
     * Waits until the named item is among the shown names, returning false after the 8 s limit.
     */
    private boolean waitForItem(String name) {
        return until(() -> names().contains(name));
    }

    /**
     * Finds the item's adapter position and clicks it; the child view is located by subtracting
     * the first visible position from that index.
     */
    private void tap(String name) {
        assertTrue(name, waitForItem(name));
        AdapterView<?> view = list().getListView();
        for (int x = 0; x < view.getAdapter().getCount(); x++) {
            Object item = view.getAdapter().getItem(x);
            if (item instanceof LibraryNamedObject && ((LibraryNamedObject) item).getName().equals(name)) {
                view.performItemClick(view.getChildAt(x - view.getFirstVisiblePosition()), x, view.getAdapter().getItemId(x));
                host.step();
                return;
            }
        }
    }

    /**
     * Opens the drop-down on visible row number row and clicks the entry whose text equals the
     * given string resource. It throws when no entry has that label.
     */
    private void chooseInDropDown(int row, int entry) {
        ImageWithDropDown button = (ImageWithDropDown) list().getListView().getChildAt(row).findViewById(R.id.spinner);
        button.performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        String label = host.current().getString(entry);
        // Entries are compared through String.valueOf, so an entry matches by its toString text.
        for (int x = 0; x < popup.getListView().getCount(); x++) {
            if (label.equals(String.valueOf(popup.getListView().getItemAtPosition(x)))) {
                popup.performItemClick(x);
                host.step();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * The step first lets pending fragment transactions run, so a dialog just requested can be
     * found by its tag.
     */
    private AlertDialog dialog(String tag) {
        host.step();
        return (AlertDialog) ((DialogFragment) host.current().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Reads which position the single-choice list of a tagged dialog shows checked.
     */
    private int checked(String tag) {
        return dialog(tag).getListView().getCheckedItemPosition();
    }

    /**
     * The click goes through the dialog's list item, then one step lets its listener act.
     */
    private void choose(String tag, int position) {
        shadowOf(dialog(tag)).clickOnItem(position);
        host.step();
    }

    /**
     * Steps, checks, then runs the host 20 ms before checking again, until the condition holds or
     * 8 s pass.
     */
    private boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        // The do-while guarantees one check even if the deadline has already passed.
        do {
            host.step();
            if (condition.getAsBoolean()) return true;
            host.run(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
