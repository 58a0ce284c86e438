package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

/**
 * The RadioStation class represents a radio station belonging to a RadioGenre within a
 * <code>LibraryInformation</code> object.
 *
 */
public class RadioStation extends LibraryNamedObject {

	private int genreLocation;
	private RadioGenre radioGenre;
	
	/**
	 * Creates a RadioStation within the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public RadioStation(LibraryResponse.LibraryResponseObject Object) {
		super(Object);
		// -1 means not yet placed. RadioGenre.setStations sets the 0-based list index and the
		// owning genre.
		this.genreLocation = -1;
		this.radioGenre = null;
	}

	public int getGenreLocation() {
		return this.genreLocation;
	}
	
	public void setGenreLocation(int Location) {
		this.genreLocation = Location;
	}
	
	public RadioGenre getRadioGenre() {
		return this.radioGenre;
	}
	
	public void setRadioGenre(RadioGenre RadioGenre) {
		this.radioGenre = RadioGenre;
	}

}
