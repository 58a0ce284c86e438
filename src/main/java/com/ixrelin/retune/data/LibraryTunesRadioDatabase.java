package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryTunesRadioDatabase extends LibraryNamedObject {

    private int dbKind = 0;

    private boolean tunesRadioStationsLoaded = false;
    private List<TunesRadioStation> tunesRadioStations = null;
    private List<TunesRadioStation> featuredTunesRadioStations = null;
    /**
     * Keyed by persistent id and covers both featured and non featured stations.
     */
    private Map<Long, TunesRadioStation> tunesRadioStationsMap = null;

    public LibraryTunesRadioDatabase(LibraryResponse.LibraryResponseObject response) {
        super(response);

        dbKind = response.getInt("mdbk");
    }

    /**
     * Resets the library
     */
    public void resetLibrary()
    {
        // The featured list is not cleared here and keeps its last contents.
        tunesRadioStationsLoaded = false;
        tunesRadioStations = null;
        tunesRadioStationsMap = null;
    }

    /**
     * Gets the database kind.
     */
    public int getDbKind() { return dbKind; }

    /**
     * Access the Featured apple TunesRadio Stations in the tunesRadioDatabase
     * @return The list of featured stations.
     */
    public List<TunesRadioStation> getFeaturedTunesRadioStations() { return featuredTunesRadioStations; }

    /**
     * Gets if the apple TunesRadio stations are loaded.
     */
    public boolean isTunesRadioStationsLoaded() { return tunesRadioStationsLoaded; }

    /**
     * Access the apple TunesRadio Stations in the tunesRadioDatabase
     * @return The list of non-featured stations.
     */
    public List<TunesRadioStation> getTunesRadioStations() { return tunesRadioStations; }

    /**
     * Gets a TunesRadioStation object by id
     * @param id The persistent id of the object.
     * @return The object.
     */
    public TunesRadioStation getTunesRadioStations(long id) {
        // Requires setTunesRadioStations to have run, because the map is null until then. Returns
        // null for an unknown id.
        return tunesRadioStationsMap.get(id);
    }

    /**
     * Sets up the list of Apple TunesRadio stations.
     * @param responses The response from the list request.
     */
    public void setTunesRadioStations(List<LibraryResponse.LibraryResponseObject> responses) {
        tunesRadioStations = new ArrayList<TunesRadioStation>();
        tunesRadioStationsMap = new HashMap<Long, TunesRadioStation>();
        featuredTunesRadioStations = new ArrayList<TunesRadioStation>();

        int x = 0;

        for (LibraryResponse.LibraryResponseObject response : responses) {
            TunesRadioStation radioStation = new TunesRadioStation(response);
            // Featured and other stations are indexed separately, each from 0. Example: featured,
            // plain, featured gives featured 0 and 1, and plain 0.
            if (radioStation.isFeatured()) {
                radioStation.setIndex(featuredTunesRadioStations.size());
                featuredTunesRadioStations.add(radioStation);
            } else {
                radioStation.setIndex(tunesRadioStations.size());
                tunesRadioStations.add(radioStation);
            }
            x++;

            tunesRadioStationsMap.put(radioStation.getPersistentId(), radioStation);
        }

        // Set only after all three collections are built.
        tunesRadioStationsLoaded = true;
    }

}
