package com.ixrelin.retune.data;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RadioGenre class represents a genre that contains RadioStation objects within a
 * <code>LibraryInformation</code> object.
 *
 */
public class RadioGenre extends LibraryNamedObject {

	private List<RadioStation> stations = null;
	private Map<Integer, RadioStation> stationsMap = null;
	private int totalStations = 0;
	private String info = "";
	private String header = "";
	
	/**
	 * Creates a RadioGenre within the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public RadioGenre(LibraryResponse.LibraryResponseObject Object) {
		super(Object);
		
		this.totalStations = Object.getInt("mimc");
		StringBuffer sb = new StringBuffer();
		// Counts of 0 and 1 both use the singular string; 2 and up use the plural.
		if (this.totalStations <= 1) {
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.station_lower), this.totalStations));
		} else {
			sb.append(String.format(RetuneApplication.getAppContext().getString(R.string.stations_lower), this.totalStations));
		}
		
		this.info = sb.toString();
		
	}
	
	public int getTotalStations() {
		return this.totalStations;
	}
	
	public List<RadioStation> getStations() {
		return this.stations;
	}
	
	/**
	 * The map is null until setStations runs, so calling this earlier throws NullPointerException.
	 */
	public RadioStation getStation(int Id) {
		return this.stationsMap.get(Id);
	}

	/**
	 * Sets the list of associated RadioStation objects in this RadioGenre.
	 * 
	 * @param Children A list of <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public void setStations(List<LibraryResponse.LibraryResponseObject> Children) {
		this.stations = new ArrayList<RadioStation>();
		this.stationsMap = new HashMap<Integer, RadioStation>();

		for (LibraryResponse.LibraryResponseObject o : Children) {
			RadioStation s = new RadioStation(o);
			// This is read before the add, so each station's location is its 0-based list index:
			// the first is 0, the third is 2.
			s.setGenreLocation(this.stations.size());
			s.setRadioGenre(this);
			this.stations.add(s);		
			// With duplicate ids every station stays in the list and the map keeps the last.
			this.stationsMap.put(s.getId(), s);
		}
		
	}
	
	public String getRadioGenreInfo() {
		return this.info;
	}

	/**
	 * So that resorts on the RadioGenre UI will cache the correct header.
	 * @param header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

}
