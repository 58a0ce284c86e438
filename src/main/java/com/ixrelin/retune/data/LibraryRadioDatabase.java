package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryRadioDatabase extends LibraryNamedObject {

    private int dbKind = 0;

    private boolean radioGenresLoaded = false;
    private List<RadioGenre> radioGenres = null;
    private Map<Integer, RadioGenre> radioGenresMap = null;

    public LibraryRadioDatabase(LibraryResponse.LibraryResponseObject response) {
        super(response);

        dbKind = response.getInt("mdbk");
    }

    /**
     * Gets the database kind.
     */
    public int getDbKind() { return dbKind; }

    /**
     * Gets if the radio genres are loaded.
     */
    public boolean isRadioGenresLoaded() { return radioGenresLoaded; }

    /**
     * Access the radio genres in the radioDatabase.
     * @return The list of radio genres.  Can be null.
     */
    public List<RadioGenre> getRadioGenres() { return radioGenres; }

    /**
     * Gets a RadioGenre object by id
     * @param id The id of the object.
     * @return The object.
     */
    public RadioGenre getRadioGenre(int id) {
        // Requires setRadioGenres to have run, because the map is null until then. Returns null
        // for an unknown id.
        return radioGenresMap.get(id);
    }

    /**
     * Sets up the list of radio genres.
     * @param responses The response from the list request.
     */
    public void setRadioGenres(List<LibraryResponse.LibraryResponseObject> responses) {
        // Replaced on each call. Each index matches the list position; for duplicate ids the list
        // keeps all of them and the map keeps the last.
        radioGenres = new ArrayList<RadioGenre>();
        radioGenresMap = new HashMap<Integer, RadioGenre>();

        for (LibraryResponse.LibraryResponseObject response : responses) {
            RadioGenre radioGenre = new RadioGenre(response);
            radioGenre.setIndex(radioGenres.size());
            radioGenres.add(radioGenre);
            radioGenresMap.put(radioGenre.getId(), radioGenre);
        }

        // Set only after both collections are fully built.
        radioGenresLoaded = true;
    }

}
