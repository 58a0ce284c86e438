package com.ixrelin.retune.data;

import com.ixrelin.retune.data.enums.UpNextClearMode;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is the singleton for holding related data from the remote library.
 */
public class LibraryInformation {

    /**
     * Created lazily by getInstance and replaced wholesale by resetLibraryInformation; code still
     * holding an older reference keeps the older state.
     */
    private static LibraryInformation s_instance = null;
    /**
     * Guards only the creation and replacement of s_instance; the member state below is not
     * guarded by it.
     */
    private static Lock s_lock = new ReentrantLock();

    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private String sessionId = "";
    private boolean upNext = false;
    private boolean playQueue = false;
    private boolean editablePlayQueue = false;
    private int volume = 0;

    private List<LibraryDatabase> databases = null;
    private Map<Integer, LibraryDatabase> databasesMap = null;
    private LibraryDatabase currentDatabase = null;
    private LibraryDatabase localDatabase = null;
    private LibraryRadioDatabase radioDatabase = null;
    private LibraryTunesRadioDatabase tunesRadioDatabase = null;
    private Library library = null;

    private PlayerSession playerSession = new PlayerSession();
    private List<Speaker> speakers = null;

    private ArtworkPool artworkPool = new ArtworkPool();

    /**
     * Keyed by song id so that setUpNextSongs can reuse, through a clone, the song object from the
     * previous refresh for ids that reappear.
     */
    private Map<Integer, UpNextSong> cachedUpNextSongs = new HashMap<Integer, UpNextSong>();
    /**
     * Keyed by song id; setUpNextPast reuses the previous object itself for ids that reappear.
     */
    private Map<Integer, UpNextSong> cachedPastSongs = new HashMap<Integer, UpNextSong>();

    private List<UpNextSong> nextSongs = new ArrayList<UpNextSong>();
    private List<UpNextSong> pastSongs = new ArrayList<UpNextSong>();

    private List<Song> queuedSongs = new ArrayList<Song>();

    /**
     * Gets the instance of this LibraryInformation.
     *
     * @return The LibraryInformation instance.
     */
    public static LibraryInformation getInstance() {
        // The lock is held across the check and the creation so that concurrent first calls build
        // only one instance.
        s_lock.lock();
        if (s_instance == null) {
            s_instance = new LibraryInformation();
        }
        s_lock.unlock();

        return s_instance;
    }

    /**
     * Resets the instance of this LibraryInformation.
     */
    public static void resetLibraryInformation() {
        s_lock.lock();
        // Every field goes back to its initial value, including the up next caches and the artwork
        // pool.
        s_instance = new LibraryInformation();
        s_lock.unlock();
    }

    private LibraryInformation() {
    }

    /**
     * Sets the databases that are part of the library.
     *
     * @param responses The response objects for each database.
     */
    public void setDatabases(List<LibraryResponse.LibraryResponseObject> responses) {
        // Both collections are rebuilt on every call, so databases missing from the responses are
        // dropped.
        databases = new ArrayList<LibraryDatabase>();
        databasesMap = new HashMap<Integer, LibraryDatabase>();

        // Keyed by remote persistent id so that only one remote database per id is kept.
        Map<Long, LibraryDatabase> remoteLibraries = new HashMap<Long, LibraryDatabase>();

        LibraryDatabase db;
        for (LibraryResponse.LibraryResponseObject response : responses) {
            int dbKind = response.getInt("mdbk");

            // Kinds: 1 local, 2 remote, 100 radio, 101 tunes radio.
            if ((dbKind == 1) || (responses.size() == 1)) {
                // A lone response is always taken as the local database, whatever its kind. A
                // later kind 1 entry replaces localDatabase and currentDatabase, while the earlier
                // one stays in databases.
                localDatabase = new LibraryDatabase(response);
                currentDatabase = localDatabase;
                databases.add(currentDatabase);
                databasesMap.put(currentDatabase.getId(), currentDatabase);
            } else if (dbKind == 2) {
                db = new LibraryDatabase(response);

                // A home sharing entry replaces an earlier one with the same persistent id. A non
                // home sharing entry never displaces one already stored.
                if (remoteLibraries.containsKey(db.getRemotePersistentId())) {
                    if (db.isHomeSharing()) {
                        remoteLibraries.remove(db.getRemotePersistentId());
                        remoteLibraries.put(db.getRemotePersistentId(), db);
                    }
                } else {
                    remoteLibraries.put(db.getRemotePersistentId(), db);
                }
            } else if (dbKind == 100) {
                // Goes through getInstance(), so it writes to whichever instance is current; that
                // is this object unless it has been reset.
                getInstance().setRadioDatabase(response);
            } else if (dbKind == 101) {
                getInstance().setTunesRadioDatabase(response);
            }
        }

        // Remote databases come after the local one, in HashMap iteration order rather than
        // response order.
        for (LibraryDatabase mdb : remoteLibraries.values()) {
            databases.add(mdb);
            databasesMap.put(mdb.getId(), mdb);
        }
    }

    /**
     * Gets the list of library databases.
     *
     * @return The list of databases.
     */
    public List<LibraryDatabase> getDatabases() {
        return databases;
    }

    /**
     * Sets the current library database.
     *
     * @param db The database.
     */
    public void setCurrentDatabase(final LibraryDatabase db) {
        currentDatabase = db;
    }

    /**
     * Gets the database by id.
     *
     * @param id The id of the database.
     * @return The database.
     */
    public LibraryDatabase getDatabase(final int id) {
        // Requires setDatabases to have run first, because databasesMap is null until then.
        // Returns null for an unknown id.
        return databasesMap.get(id);
    }

    /**
     * Gets the current library database.
     *
     * @return The database.
     */
    public LibraryDatabase getCurrentDatabase() {
        return currentDatabase;
    }

    /**
     * Gets the local library database.
     *
     * @return The local database.
     */
    public LibraryDatabase getLocalDatabase() {
        return localDatabase;
    }

    /**
     * Sets up the Radio Database with the information from the database response.
     *
     * @param response The response from the database call.
     */
    public void setRadioDatabase(final LibraryResponse.LibraryResponseObject response) {
        radioDatabase = new LibraryRadioDatabase(response);
    }

    /**
     * Gets the global library radio database
     *
     * @return The radio database.
     */
    public LibraryRadioDatabase getRadioDatabase() {
        return radioDatabase;
    }

    /**
     * Gets the global library tunes radio database
     *
     * @return The radio database.
     */
    public LibraryTunesRadioDatabase getTunesRadioDatabase() {
        return tunesRadioDatabase;
    }

    /**
     * Sets up the TunesRadio Database with the information from the database response.
     *
     * @param response The response from the database call.
     */
    public void setTunesRadioDatabase(final LibraryResponse.LibraryResponseObject response) {
        tunesRadioDatabase = new LibraryTunesRadioDatabase(response);
    }

    /**
     * Sets the current Session ID.
     *
     * @param sessionId The Session ID.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets the current Session ID
     *
     * @return The current Session ID.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Gets the remote library.
     *
     * @return The remote library.
     */
    public Library getLibrary() {
        return library;
    }

    /**
     * Sets the current library.
     *
     * @param library The current library.
     */
    public void setLibrary(final Library library) {
        this.library = library;
    }

    /**
     * Gets the current player session.
     *
     * @return The player session.
     */
    public PlayerSession getPlayerSession() {
        return playerSession;
    }

    /**
     * Gets the current volume.
     *
     * @return The volume level.
     */
    public int getVolume() {
        return volume;
    }

    /**
     * Sets the current volume.
     *
     * @param newVolume The new volume.
     */
    public void setVolume(int newVolume) {
        volume = newVolume;
    }

    /**
     * Gets the list of speakers.
     *
     * @return The list of speakers.
     */
    public List<Speaker> getSpeakers() {
        return speakers;
    }

    /**
     * Sets the list of speakers.
     *
     * @param responses The speakers read from the response.
     */
    public void setSpeakers(List<LibraryResponse.LibraryResponseObject> responses) {
        speakers = new ArrayList<Speaker>();
        Speaker computer = null;

        for (LibraryResponse.LibraryResponseObject response : responses) {
            // Each speaker is given the volume stored at the moment this runs.
            Speaker spkr = new Speaker(response, volume);
            if (spkr.isComputer()) {
                computer = spkr;
            }

            // A non computer speaker that is the current video device takes that flag from the
            // computer speaker. This happens only when the computer appears earlier in the list.
            if (spkr.isCurrentVideoDevice() && spkr.isVideoDevice() && spkr != computer && computer != null) {
                computer.setIsCurrentVideoDevice(false);
            }

            speakers.add(spkr);
        }
    }

    /**
     * Gets the queue that handles artwork.
     *
     * @return The artwork queue.
     */
    public ArtworkPool getArtworkPool() {
        return artworkPool;
    }

    /**
     * Gets if the library has an up next queue.
     *
     * @return If an up next queue is present.
     */
    public boolean hasUpNext() {
        return upNext;
    }

    /**
     * Sets if the library has an up next queue.
     *
     * @param hasUpNext If an up next queue is present.
     */
    public void setUpNext(boolean hasUpNext) {
        upNext = hasUpNext;
    }

    /**
     * Gets if the library has a play queue.
     *
     * @return If a play queue is present.
     */
    public boolean hasPlayQueue() {
        return playQueue;
    }

    /**
     * Sets if the library has a play queue.
     *
     * @param hasPlayQueue If a play queue is present.
     */
    public void setPlayQueue(boolean hasPlayQueue) {
        playQueue = hasPlayQueue;
    }

    /**
     * Gets if the library has an editable play queue.
     *
     * @return If the play queue is editable.
     */
    public boolean hasEditablePlayQueue() {
        return editablePlayQueue;
    }

    /**
     * Sets if the library has an editable play queue.
     *
     * @param hasEditablePlayQueue If the play queue is editable.
     */
    public void setEditablePlayQueue(boolean hasEditablePlayQueue) {
        editablePlayQueue = hasEditablePlayQueue;
    }

    /**
     * Gets the list future playing songs.
     *
     * @return The list of future songs.
     */
    public List<UpNextSong> getUpNextSongs() {
        // The setters replace this list rather than change it, so the result may be null and is
        // not updated later.
        synchronized(this) {
            return nextSongs;
        }
    }

    /**
     * Sets the list of future playing songs.
     *
     * @param nextResponses The items of up next.  Can be null.
     * @param descriptionResponses The descriptions of the next songs.  Ideally, there are more nextResponses than descriptionResponses
     */
    public void setUpNextSongs(List<LibraryResponse.LibraryResponseObject> nextResponses, List<LibraryResponse.LibraryResponseObject> descriptionResponses) {
        synchronized(this) {
            // If either list is null, nextSongs becomes null and the cache is left untouched.
            if (nextResponses != null && descriptionResponses != null) {
                nextSongs = new ArrayList<UpNextSong>();
                // The old cache is kept aside for reuse, and a fresh map collects only the ids
                // seen in this refresh.
                Map<Integer, UpNextSong> previousSongs = cachedUpNextSongs;
                cachedUpNextSongs = new HashMap<Integer, UpNextSong>();

                LibraryResponse.LibraryResponseObject currentQueue = null;
                LibraryResponse.LibraryResponseObject restoreQueue = null;
                for (LibraryResponse.LibraryResponseObject description : descriptionResponses) {
                    // The "main" description labels the current queue and "subm" the queue that is
                    // resumed. Each header joins ceQl and ceQh with a space.
                    if (description.getString("ceQk").equals("main")) {
                        currentQueue = description;
                        currentQueue.put("name", currentQueue.getString("ceQl") + " " + currentQueue.getString("ceQh"));
                    } else if (description.getString("ceQk").equals("subm")) {
                        restoreQueue = description;
                        restoreQueue.put("name", restoreQueue.getString("ceQl") + " " + restoreQueue.getString("ceQh"));
                    }
                }

                // The first ceQm items get the main header and UP_NEXT, and the rest get the
                // restore header and RESUME_MUSIC. Example: with ceQm 3 and 5 items, indexes 0 to
                // 2 are main and 3 to 4 are restore. With no restore queue, later items keep the
                // last header and mode.
                int index = 0;
                String curQueueName = "";
                String clearMode = UpNextClearMode.UP_NEXT;
                for (LibraryResponse.LibraryResponseObject nextResponse : nextResponses) {
                    UpNextSong song = new UpNextSong(nextResponse);
                    if (previousSongs.containsKey(song.getId())) {
                        // Cloned so the new list does not share objects with the previous refresh.
                        song = previousSongs.get(song.getId()).clone();
                    }

                    if (currentQueue != null && index < currentQueue.getInt("ceQm")) {
                        curQueueName = currentQueue.getString("name");
                    } else if ((currentQueue == null || index >= currentQueue.getInt("ceQm")) && restoreQueue != null) {
                        clearMode = UpNextClearMode.RESUME_MUSIC;
                        curQueueName = restoreQueue.getString("name");
                    }

                    song.setClearMode(clearMode);
                    song.setHeader(curQueueName);

                    // For a duplicate id the map keeps the last occurrence, but every occurrence
                    // is still added to nextSongs.
                    if (cachedUpNextSongs.containsKey(song.getId()))
                        cachedUpNextSongs.remove(song.getId());
                    cachedUpNextSongs.put(song.getId(), song);

                    // The index always equals the song's position in nextSongs.
                    song.setIndex(nextSongs.size());
                    nextSongs.add(song);
                    index++;
                }

                // Only the old map is emptied; reused songs were cloned, so they are unaffected.
                previousSongs.clear();
            } else {
                nextSongs = null;
            }
        }
    }

    /**
     * Gets the list of played songs.
     *
     * @return The list songs.
     */
    public List<UpNextSong> getPastSongs() {
        synchronized(this) {
            return pastSongs;
        }
    }

    /**
     * Sets the list of played songs.
     *
     * @param pastResponses The items of past songs.  Can be null.
     */
    public void setUpNextPast(List<LibraryResponse.LibraryResponseObject> pastResponses) {
        synchronized(this) {
            if (pastResponses == null) {
                pastSongs = null;
            } else {
                pastSongs = new ArrayList<UpNextSong>();
                Map<Integer, UpNextSong> previousSongs = cachedPastSongs;
                cachedPastSongs = new HashMap<Integer, UpNextSong>();

                // Walks the responses backwards, so the list is reversed. Example: responses a, b,
                // c give c, b, a with indexes 0, 1, 2.
                for (int x = pastResponses.size() - 1; x >= 0; x--) {
                    LibraryResponse.LibraryResponseObject pastResponse = pastResponses.get(x);

                    UpNextSong song = new UpNextSong(pastResponse);
                    if (previousSongs.containsKey(song.getId())) {
                        // Not cloned, unlike up next songs, so the previous object's header and
                        // index are overwritten in place.
                        song = previousSongs.get(song.getId());
                    }

                    song.setHeader("Previously Played");

                    cachedPastSongs.put(song.getId(), song);

                    song.setIndex(pastSongs.size());
                    pastSongs.add(song);
                }

                // Emptying the old map leaves the reused song objects reachable through the new
                // map.
                previousSongs.clear();
            }
        }
    }

    /**
     * Gets the list of queued songs.
     *
     * @return The list of queued songs.
     */
    public List<Song> getQueuedSongs() {
        synchronized(this) {
            return queuedSongs;
        }
    }

    /**
     * Sets the list of queued songs.
     *
     * @param responses The items of the queued songs.  Can be null.
     */
    public void setQueuedSongs(List<LibraryResponse.LibraryResponseObject> responses) {
        synchronized(this) {
            if (responses == null) {
                queuedSongs = null;
            } else {
                queuedSongs = new ArrayList<Song>();
                for (LibraryResponse.LibraryResponseObject response : responses) {
                    Song song = new Song(response);
                    // The index always equals the song's position in queuedSongs.
                    song.setIndex(queuedSongs.size());
                    queuedSongs.add(song);
                }
            }
        }
    }
}
