/*
 * Extends the error-code body with a library object: the code and message go to the parent
 * constructor, and the object is kept here for getLibraryObject.
 */
package com.ixrelin.retune.notifications.bodies;

import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.LibraryObject;

public class CueMediaNetworkErrorBody extends ErrorCodeBody {
	private LibraryObject libraryObject;
	
	public CueMediaNetworkErrorBody(int errorCode, String message, LibraryObject aLibraryObject) {
		super(errorCode, message);
		libraryObject = aLibraryObject;
	}
	
	public LibraryObject getLibraryObject() {
		return libraryObject;
	}
}
