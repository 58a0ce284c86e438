/*
 * Runs the app from launch against a library stored as the default and checks how connecting ends.
 * The cases are a working login that loads both databases, a stored port with nothing behind it,
 * and a library found over mDNS that refuses the stored GUID. A fourth case checks the disconnect
 * entry in the connecting screen's menu. Each test builds a fresh StandInSession in start() and
 * stops it in stop(). It waits by pumping the host through waitForDialog and waitForService, whose
 * deadlines are wall-clock time.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.services.LibraryLocatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Connecting to the default library from the start: success, the two failures, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class ConnectingTest {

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
    public void logsInWithStoredGuidLoadsDatabasesAndOpensLibraryView() {
        // connect() returns the library view once login finishes, so a null here means the flow
        // never got there.
        assertNotNull(session.connect());
        List<String> databases = new ArrayList<>();
        for (LibraryDatabase database : LibraryInformation.getInstance().getDatabases()) databases.add(database.getName());
        // Databases are listed in the order the library sent them, and the first becomes the
        // current one.
        assertEquals(List.of("Stand-in Library", "Shared Music"), databases);
        assertEquals("Stand-in Library", LibraryInformation.getInstance().getCurrentDatabase().getName());
    }

    @Test
    public void unreachableLibraryShowsUnableToLocateAndLeadsToLibrarySelection() throws Exception {
        // The stored address uses a port that was just freed, so connecting there should find no
        // listener.
        StandInSession.storeDefault("Gone", "Gone Library", closedPort(), StandInSession.GUID);
        host.launch();
        assertTrue(RetuneHost.visibleText(host.current()).contains("Connecting to Gone Library"));

        // The deadline is long because the locator keeps looking for the library before the
        // failure dialog appears.
        waitForDialog(25000);
        // the dialog comes back after the screen turns, and its button still leads on
        host.rotate();
        AlertDialog dialog = waitForDialog(1000);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(host.current().getString(R.string.unable_to_locate_library)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(host.waitFor(SelectLibraryViewActivity.class, 5000));
    }

    @Test
    public void refusedLoginOfLibraryFoundOverMdnsShowsNoLongerPaired() throws Exception {
        session.server.advertise();
        // The library is stored under its advertised service name, but with a GUID other than
        // StandInSession.GUID, so the login is refused.
        StandInSession.storeDefault(session.server.getServiceName(), "Stand-in Library", session.server.getPort(), "00000000000000B2");
        host.launch();

        AlertDialog dialog = waitForDialog(30000);
        // the service stored the library as found, with its name from mDNS
        String expected = host.current().getString(R.string.no_longer_paired, "Stand-in Library");
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().startsWith(expected));
        // After the refusal the communicator service must have stopped itself, not just shown the
        // dialog.
        assertTrue(shadowOf(host.service(LibraryCommunicatorService.class)).isStoppedBySelf());
    }

    @Test
    public void connectingMenuDisconnectsAndOpensLibrarySelection() throws Exception {
        StandInSession.storeDefault("Gone", "Gone Library", closedPort(), StandInSession.GUID);
        ConnectingActivity connecting = (ConnectingActivity) host.launch();
        // the library did not answer, so the service is looking for it
        assertNotNull(waitForService(LibraryLocatorService.class));

        // Clicking the menu item is done while the locator service is still searching.
        shadowOf(connecting).clickMenuItem(R.id.disconnect_from_library);

        assertNotNull(host.waitFor(SelectLibraryViewActivity.class, 5000));
        // The connecting screen finishes itself rather than staying under the selection screen.
        assertTrue(connecting.isFinishing());
        LibraryCommunicatorService service = host.service(LibraryCommunicatorService.class);
        assertEquals(ConnectionStatus.NOT_CONNECTED, service.getConnectionStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket before the
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Pumps the host in 50 ms slices until the latest AlertDialog is showing. It throws
     * AssertionError once the deadline passes.
     */
    private AlertDialog waitForDialog(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once, even when millis is 0.
        do {
            host.run(50);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no dialog shown");
    }

    private <T extends android.app.Service> T waitForService(Class<T> serviceClass) {
        // Returns null if the service has not started within 5 s, leaving the caller's
        // assertNotNull to fail.
        long end = System.currentTimeMillis() + 5000;
        while (host.service(serviceClass) == null && System.currentTimeMillis() < end) host.run(20);
        return host.service(serviceClass);
    }
}
