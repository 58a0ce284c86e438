/*
 * Checks that LibraryCommunicator.send does not block behind a handler from an earlier send that
 * is still running. A local LibraryServer answers /server-info, and the first response's handler
 * signals that it has started and then waits on a latch. While it waits, a second send from
 * another thread must return within two seconds.
 */
package com.ixrelin.retune.net;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrelin.retune.data.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryCommunicatorTest {

    @Test
    public void sendingDoesNotWaitForAResponseHandlerStillRunning() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the server needs no
        // fixed free port.
        LibraryServer server = LibraryServer.start(0, "stubs/library/library.txt");
        // inHandler tells the test the first response has reached the handler, and release holds
        // that handler. The finally block counts release down, so the handler thread is freed even
        // when an assertion fails.
        CountDownLatch inHandler = new CountDownLatch(1), release = new CountDownLatch(1);
        try {
            Library library = new Library();
            library.setAddress("127.0.0.1");
            library.setPort(server.getPort());
            LibraryCommunicator communicator = new LibraryCommunicator(library);
            LibraryCommunicator.Handler handler = new LibraryCommunicator.Handler() {
                @Override
                public void handleResponse(LibraryResponse response) {
                    inHandler.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                @Override
                public void handleError(int responseCode) { }
            };
            communicator.send("/server-info", handler);
            // Waiting here guarantees the second send starts only while the first handler is
            // blocked.
            assertTrue(inHandler.await(5, TimeUnit.SECONDS));
            // the service sends while holding its own monitor, which its handlers take
            assertNotNull(Executors.newSingleThreadExecutor().submit(() -> communicator.send("/server-info", handler)).get(2, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            server.stop();
        }
    }
}
