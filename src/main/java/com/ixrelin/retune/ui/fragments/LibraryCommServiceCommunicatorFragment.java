/*
 * Holds the LibraryCommunicatorService that subclasses use for library requests; the reference
 * stays null until setLibraryServiceCommunicator is called.
 */
package com.ixrelin.retune.ui.fragments;

import android.app.Fragment;

import com.ixrelin.retune.services.LibraryCommunicatorService;

public class LibraryCommServiceCommunicatorFragment extends Fragment {
	
	protected LibraryCommunicatorService service = null;
	
	public void setLibraryServiceCommunicator(LibraryCommunicatorService communicator){
		service = communicator;
	}
	
	public LibraryCommunicatorService getLibraryServiceCommunicator(){
		return service;
	}

}
