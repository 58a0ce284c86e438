package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

/**
 * The SortHeaderInfo class represents metadata about specific groupings of data
 * in a <code>LibraryInformation</code> object.
 * 
 */
public class SortHeaderInfo {

	private int maxHeaderLocation;
	private String header;
	
	/**
	 * Creates a SortHeaderInfo from the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public SortHeaderInfo(LibraryResponse.LibraryResponseObject Object) {
		super();
		
		this.maxHeaderLocation = 0;
		this.header = "";
		this.header = Object.getString("mshc").trim();
		// Empty headers and any header the helper maps to "#" all collapse into the single "#"
		// group.
		if ("".equals(this.header) || "#".equals(LetterNotificationHelper.getFirstCharacter(this.header, false))) {
			this.header = "#";
		}
		this.maxHeaderLocation = Object.getInt("mshn");
	}
	
	/**
	 * -1 and null mark a header built without response data.
	 */
	public SortHeaderInfo() {
		this.maxHeaderLocation = -1;
		this.header = null;
	}
		
	/**
	 * Gets the maximum header location based on the number of objects in the container.
	 * 
	 * @return Maximum header location.
	 */
	public int getMaxHeaderLocation() {
		return this.maxHeaderLocation;
	}
	
	/**
	 * Gets the this header's grouping category string.
	 * 
	 * @return Header grouping category string.
	 */
	public String getHeader() {
		return this.header;
	}
	
}
