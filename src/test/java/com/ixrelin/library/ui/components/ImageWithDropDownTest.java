/*
 * Checks that the drop-down on a song row lists its entries and that choosing one reaches that
 * row's song. The test connects a session, switches the library to view 3 and waits for at least
 * three rows. It then opens the third row's drop-down and picks entry 4, which must read "Rate".
 * The rating dialog that opens must carry that row's song as its title. The session is created
 * inside the test, so the After method may find it null.
 */
package com.ixrelin.library.ui.components;

import static org.junit.Assert.*;

import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.ixrelin.retune.LibraryViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.StandInSession;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.dialogs.RatingsDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class ImageWithDropDownTest {
    private StandInSession session;

    @After
    public void stop() {
        // The null check covers a test that failed before the session was assigned, for example
        // when the StandInSession constructor threw.
        if (session != null) session.stop();
    }

    @Test
    public void aSongRowsDropDownListsItsEntriesAndReportsTheChosenOne() throws Exception {
        session = new StandInSession();
        LibraryViewActivity activity = session.connect();
        activity.selectView(3);
        session.host.step();
        ListView songs = activity.findViewById(R.id.media_list);
        // Rows appear only after the songs load, so the host runs in 50 ms slices until three
        // children exist, giving up after 100 rounds (about 5 s) and letting the lines below fail.
        for (int t = 0; t < 100 && songs.getChildCount() < 3; t++) session.host.run(50);
        // Child index 2 is adapter position firstVisible + 2, so this is the song whose row gets
        // clicked below.
        String song = ((LibraryNamedObject) songs.getItemAtPosition(songs.getFirstVisiblePosition() + 2)).getName();

        songs.getChildAt(2).findViewById(R.id.spinner).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // The title check only holds if entry 4 is "Rate"; otherwise the click below would test a
        // different action.
        assertEquals("Rate", popup.getListView().getAdapter().getItem(4).toString());
        popup.performItemClick(4);
        // One step lets the item click's listener run and dismiss the popup before the checks.
        session.host.step();

        // the row's listener took entry 4 for rating its song
        assertFalse(popup.isShowing());
        // The dialog is looked up by its tag and cast; a missing fragment fails here with a
        // NullPointerException rather than an assertion.
        RatingsDialog dialog = (RatingsDialog) activity.getFragmentManager().findFragmentByTag(RatingsDialog.RATING_DIALOG_TAG);
        assertEquals(song, dialog.getArguments().getString("title"));
    }
}
