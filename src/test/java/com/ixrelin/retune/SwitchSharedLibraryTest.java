package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.ui.components.SharedLibraryRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Switching to the library's shared database from the side bar. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSharedLibraryTest {

    private StandInSession session;

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void sideBarListsDatabasesAndSwitchingLoadsTheChosenOne() throws Exception {
        session = new StandInSession();
        LibraryViewActivity library = session.connect();
        ViewGroup shared = library.findViewById(R.id.shared_libraries);
        // One renderer per database: the local one first, then the shared one.
        assertEquals(2, shared.getChildCount());
        SharedLibraryRenderer local = (SharedLibraryRenderer) shared.getChildAt(0);
        SharedLibraryRenderer other = (SharedLibraryRenderer) shared.getChildAt(1);
        assertTrue(local.isSelected());
        assertEquals("Shared Music", other.getDatabase().getName());

        other.performClick();

        long end = System.currentTimeMillis() + 10000;
        Activity front;
        // Runs the host at least once, then keeps going until the front activity is a
        // LibraryViewActivity other than the original, so switching must bring up a new library
        // screen instance (ten-second cap).
        do {
            session.host.run(50);
            front = session.host.current();
        } while ((front == library || !(front instanceof LibraryViewActivity)) && System.currentTimeMillis() < end);
        // Text from the shared database's content shows its data has loaded.
        assertTrue(session.host.waitForText("Shared Favourites", 5000));
        LibraryDatabase current = LibraryInformation.getInstance().getCurrentDatabase();
        assertEquals("Shared Music", current.getName());
        // Read from the new screen, since the original one was replaced.
        ViewGroup sideBar = front.findViewById(R.id.shared_libraries);
        assertTrue(((SharedLibraryRenderer) sideBar.getChildAt(1)).isSelected());
        PairedLibraryDataSource source = new PairedLibraryDataSource(front);
        source.open();
        // The switch is persisted as the paired library's database id to use, which must match the
        // id of the now-current database.
        assertEquals(current.getId(), source.getLibrary(StandInSession.NAME).getUseDatabaseId());
        source.close();
    }
}
