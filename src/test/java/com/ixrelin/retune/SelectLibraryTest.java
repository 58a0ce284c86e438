package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.ui.adapters.SelectLibraryRowAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Choosing among the paired libraries, adding one and removing one through the row drop-down. */
@RunWith(RobolectricTestRunner.class)
public class SelectLibraryTest {

    private StandInSession session;

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void listsPairedLibrariesRemovesDefaultThroughDropDownAndConnectsToChosen() throws Exception {
        session = new StandInSession();
        RetuneHost host = session.host;
        // Stored after the session's own library, so it overwrites the default preference and
        // sorts first in the list.
        StandInSession.storeDefault("Gone", "Gone Library", 9, StandInSession.GUID);
        SelectLibraryViewActivity select = (SelectLibraryViewActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), SelectLibraryViewActivity.class));
        ListView list = select.findViewById(R.id.library_view);
        // Makes the ListView build its child rows, so getChildAt and visibleText see them.
        shadowOf(list).populateItems();
        // The screen title is stripped so that only the rows are compared: the two libraries, then
        // the Add library row.
        assertEquals("Gone Library\nStand-in Library\nAdd library\n", RetuneHost.visibleText(select).replace("Select library\n", ""));

        // Position 2 is the Add library row, which leads to pairing.
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.step();
        assertTrue(host.current() instanceof PairLibraryActivity);
        host.current().onBackPressed();
        host.step();

        list.getChildAt(0).findViewById(R.id.removeSpinner).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // Checks that position REMOVE of the drop-down really is the remove entry before clicking
        // it.
        assertEquals(select.getString(R.string.remove), String.valueOf(popup.getListView().getItemAtPosition(SelectLibraryRowAction.REMOVE)));
        popup.performItemClick(SelectLibraryRowAction.REMOVE);
        // The rows are rebuilt after the removal so that the text below reflects the changed
        // adapter.
        shadowOf(list).populateItems();
        assertEquals("Stand-in Library\nAdd library\n", RetuneHost.visibleText(select).replace("Select library\n", ""));
        PairedLibraryDataSource source = new PairedLibraryDataSource(select);
        source.open();
        assertNull(source.getLibrary("Gone"));
        source.close();
        // Removing the default library hands the default over to the one that remains.
        assertEquals(StandInSession.NAME, PreferenceManager.getDefaultSharedPreferences(select).getString("defaultLibrary", null));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNotNull(host.waitFor(LibraryViewActivity.class, 20000));
        assertTrue(select.isFinishing());
    }
}
