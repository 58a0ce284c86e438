package com.ixrelin.retune;

import android.preference.PreferenceManager;

import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.database.PairedLibraryDataSource;

import org.robolectric.RuntimeEnvironment;

import standin.LibraryServer;

/**
 * The stand-in library started on this machine, paired and stored as the app's default library,
 * with a host to run the app against it.
 */
public class StandInSession {

    public static final String NAME = "StandIn";
    public static final String GUID = "00000000000000A1";

    public final LibraryServer server;
    public final RetuneHost host;

    public StandInSession() throws Exception {
        server = LibraryServer.start(0, "stubs/library/library.txt");
        server.acceptGuid(GUID);
        storeDefault(NAME, "Stand-in Library", server.getPort(), GUID);
        host = new RetuneHost();
    }

    /** Starts the app as a user does and waits until it shows the library. */
    public LibraryViewActivity connect() {
        host.launch();
        return host.waitFor(LibraryViewActivity.class, 20000);
    }

    /** Stores a paired library on this machine as the app's default library. */
    public static void storeDefault(String name, String libraryName, int port, String guid) {
        Library library = new Library();
        library.setName(name);
        library.setLibraryName(libraryName);
        library.setAddress("127.0.0.1");
        library.setPort(port);
        library.setPairingGuid(guid);
        PairedLibraryDataSource source = new PairedLibraryDataSource(RuntimeEnvironment.getApplication());
        source.open();
        source.addPairedLibrary(library);
        source.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("defaultLibrary", name).commit();
    }

    public void stop() {
        host.shutdown();
        server.stop();
    }
}
