/*
 * Base for library objects that contain other items, keeping the name read from the response and a
 * child item list with its loaded flag.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

import java.util.List;

public class LibraryContainer extends LibraryObject {
	/**
	 * Nothing here fills items or sets this flag.
	 */
	protected boolean itemsLoaded = false;
	protected List<LibraryObject> items = null;

	protected String name = "";
	
	public LibraryContainer(LibraryResponse.LibraryResponseObject libraryObjectResponse){
		super(libraryObjectResponse);
		
		this.name = libraryObjectResponse.getString("minm");
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isItemsLoaded() {
		return itemsLoaded;
	}
	public List<LibraryObject> getItems(){
		return this.items;
	}
}
