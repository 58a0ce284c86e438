/*
 * Base for fragments that show one kind of library object in an ItemsDisplayer. onCreateView
 * inflates the subclass layout and finds the list by R.id.media_displayer. Once the activity
 * exists, updateListDisplay lets the subclass fill the list. Clicks reach a listener set from
 * outside, or the subclass when no listener is set.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.LibraryObject;

public abstract class MediaViewFragment<T extends LibraryObject> extends LibraryCommServiceCommunicatorFragment {
	private final static String TAG = MediaViewFragment.class.getSimpleName();
	protected OnLibraryObjectClickedListener<T> libraryObjectClickedListener = null;
	protected ItemsDisplayer mediaList = null;
	/**
	 * A value of -1 means no row is selected when the list is first shown; only values of zero or
	 * more are applied in onActivityCreated.
	 */
	protected int highlightRow = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout comes from the subclass and must contain a view with id media_displayer that
		// is an ItemsDisplayer, or the cast fails.
		View rootView = inflater.inflate(getLayoutResId(), container, false);
		
		mediaList = (ItemsDisplayer)rootView.findViewById(R.id.media_displayer);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// A NullPointerException while filling or selecting, for example when mediaList or the
		// data it needs is not there yet, is logged instead of ending the fragment's start-up.
		try{
			updateListDisplay();
			if(highlightRow >= 0){
				mediaList.setSelection(highlightRow);
			}
		}catch(NullPointerException ex){
			Log.e(TAG, "Error updating display list");
			ex.printStackTrace();
		}
	}
	
	/**
	 * An outside listener takes priority; the subclass hook runs only when none is set.
	 */
	protected void dispatchLibraryObjectClicked(T clickedObject){
		if(libraryObjectClickedListener != null){
			libraryObjectClickedListener.libraryObjectClicked(clickedObject);
		}else{
			handleUnhandledLibraryObjectClicked(clickedObject);
		}
	}
	
	/**
	 * Can be implemented by subclasses to handle cases where dispatchLibraryObjectClicked is called but
	 * No listener has been set
	 */
	protected void handleUnhandledLibraryObjectClicked(T clickedObject) { }
	
	public abstract int getLayoutResId(); 
	
	public void updateListDisplay() { }
	
	public void setOnLibraryObjectClickedListener(OnLibraryObjectClickedListener<T> listener){
		libraryObjectClickedListener = listener;
	}
	
	/**
	 * Uses mediaList, so it may only be called after onCreateView has run.
	 */
	public void setHighLightRow(int row){
		mediaList.setHighlightRow(row);
        mediaList.setSelection(row);
	}
	
	public int getHighLightRow(){
		return mediaList.getHighlightRow();
	}
	
	public interface OnLibraryObjectClickedListener<T extends LibraryObject>{
		public void libraryObjectClicked(T clickedObject);
	}		
}
