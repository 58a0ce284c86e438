/*
 * Pairs with a library from app launch when none is stored. The app shows a four-digit code, and
 * the library either sends it back after discovery over mDNS, sends a wrong code, or the user
 * enters the library by hand. Each test starts its own LibraryServer on a free port and a fresh
 * RetuneHost, waits for the pairing screen to show all four digits, and shuts both down
 * afterwards. Results are checked in the paired-library data source and in the "defaultLibrary"
 * preference. until() polls with a 15 s wall-clock limit.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryLocatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.LibraryServer;

/** Pairing from the start, with no library stored: over mDNS with the shown code, and by hand. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * The four boxes are read in this order to form the code; see code().
     */
    private static final int[] BOXES = {R.id.pair_number_0, R.id.pair_number_1, R.id.pair_number_2, R.id.pair_number_3};

    private LibraryServer server;
    private RetuneHost host;
    private PairLibraryActivity pairing;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server bind any free port, which the tests later read back with
        // getPort().
        server = LibraryServer.start(0, "stubs/library/library.txt");
        host = new RetuneHost();
        host.launch();
        pairing = host.waitFor(PairLibraryActivity.class, 5000);
        // The code is filled in after the screen opens, so tests start only once all four digits
        // show.
        assertTrue(until(() -> code().length() == 4));
    }

    @After
    public void stop() {
        host.shutdown();
        server.stop();
    }

    @Test
    public void foundLibrarySendingShownCodeIsPairedStoredAsDefaultAndConnected() throws Exception {
        server.advertise();
        // the library's name comes with its TXT record, which can be resolved after its address
        assertTrue(until(() -> {
            Library found = host.service(LibraryLocatorService.class).getFoundLibraries().get(server.getServiceName());
            return found != null && found.getLibraryName() != null && server.foundPairingService();
        }));

        // pair() reports whether the app accepted the code.
        assertTrue(server.pair(code()));

        assertNotNull(host.waitFor(LibraryViewActivity.class, 20000));
        // The library is stored under its mDNS service name.
        Library paired = stored(server.getServiceName());
        assertEquals("Stand-in Library", paired.getLibraryName());
        assertEquals(server.getPort(), paired.getPort());
        assertEquals(server.getServiceName(), preference("defaultLibrary"));
    }

    @Test
    public void wrongCodeIsRefusedAndCodeStaysOnScreen() throws Exception {
        server.advertise();
        assertTrue(until(server::foundPairingService));
        String shown = code();
        // Only the last digit changes, by one and wrapping at 10; for example "4719" becomes
        // "4710".
        String wrong = shown.substring(0, 3) + (char) ('0' + (shown.charAt(3) - '0' + 1) % 10);

        assertFalse(server.pair(wrong));

        // The extra 300 ms gives the app time to react wrongly before the screen and the code are
        // checked.
        host.run(300);
        assertSame(pairing, host.current());
        assertEquals(shown, code());
        // A refused code must leave nothing stored under the service name.
        assertEquals(null, stored(server.getServiceName()));
    }

    @Test
    public void pairManuallyKeepsPairDisabledWhileAFieldIsEmptyAndSavesWhatIsEntered() {
        // What the pairing service offers when it could not save the library that sent the code
        Library offered = new Library();
        offered.setName("5EA1");
        offered.setAddress("127.0.0.1");
        offered.setPort(3689);
        offered.setPairingGuid("00000000000000C3");
        offered.setLibraryName(pairing.getString(R.string.unknown));
        // The server is told to accept this GUID, so the later login with it succeeds.
        server.acceptGuid(offered.getPairingGuid());
        NotificationEmitter.getInstance().emitNotification(NotificationType.TRY_FOR_MANUAL_PAIR, offered);
        host.step();
        // The negative button of the dialog raised by TRY_FOR_MANUAL_PAIR leads to the manual
        // pairing screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PairManuallyViewActivity manual = host.waitFor(PairManuallyViewActivity.class, 5000);
        EditText name = manual.findViewById(R.id.tbLibraryName);
        EditText address = manual.findViewById(R.id.tbAddress);
        EditText port = manual.findViewById(R.id.tbPort);
        TextView pair = manual.findViewById(R.id.btnPair);
        assertEquals("127.0.0.1", address.getText().toString());

        // Each field is emptied in turn while the others hold values, and the button must turn off
        // each time.
        name.setText("");
        assertFalse(pair.isEnabled());
        name.setText("Den");
        port.setText("");
        assertFalse(pair.isEnabled());
        port.setText(Integer.toString(server.getPort()));
        assertTrue(pair.isEnabled());
        // a soft keyboard sends no key events: the field follows its text
        address.setText("");
        assertFalse(pair.isEnabled());
        address.setText("127.0.0.1");
        assertTrue(pair.isEnabled());

        // Pairing uses the typed name, address and port, so the stored library must match them.
        pair.performClick();

        assertNotNull(host.waitFor(LibraryViewActivity.class, 20000));
        // The library is saved under the name offered by the notification, not under the typed
        // library name.
        Library saved = stored("5EA1");
        assertEquals("Den", saved.getLibraryName());
        assertEquals("127.0.0.1", saved.getAddress());
        assertEquals(server.getPort(), saved.getPort());
        assertEquals("5EA1", preference("defaultLibrary"));
    }

    /**
     * Joins the text of the four boxes; it is shorter than four characters while any box is still
     * empty.
     */
    private String code() {
        StringBuilder code = new StringBuilder();
        for (int box : BOXES) code.append(((TextView) pairing.findViewById(box)).getText());
        return code.toString();
    }

    /**
     * Opens the data source, reads the library and closes it again. The wrong-code test expects
     * null when nothing is stored under that name.
     */
    private static Library stored(String name) {
        PairedLibraryDataSource source = new PairedLibraryDataSource(RuntimeEnvironment.getApplication());
        source.open();
        Library library = source.getLibrary(name);
        source.close();
        return library;
    }

    private static String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * Runs the host 50 ms before each check, so the condition is never checked before the app has
     * had time to run.
     */
    private boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            host.run(50);
            if (condition.getAsBoolean()) return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
