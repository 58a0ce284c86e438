/*
 * Fetches and caches artwork for one playlist shown in a list or grid, loading it in the
 * background and drawing it into the row once it arrives. Callers check isAlbumArtworkLoaded, call
 * loadAlbumArtwork when it is not LOADED, and draw getAlbumArtwork, which gives a themed
 * placeholder until a bitmap exists. The bitmap, load state, current task and loadedAsList are
 * shared between the UI thread and the background task and are guarded by this object's lock.
 * Artwork fetched for a ListView counts as not loaded for a grid view and the reverse.
 */
package com.ixrelin.retune.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryRequestCancelException;
import com.ixrelin.retune.net.LibraryRequestException;
import com.ixrelin.retune.net.LibraryResponse;

import java.io.IOException;
import java.util.Locale;

public class GeniusMixPlaylist extends Playlist {
	/**
	 * Log entries are tagged with LibraryNamedWithArtworkObject's simple name, not this class's.
	 */
	private static final String TAG = LibraryNamedWithArtworkObject.class.getSimpleName();

	private Bitmap albumArtwork = null;
	/**
	 * Goes NOT_LOADED, then LOADING, then LOADED; LOADED is also set after a failed fetch, so it
	 * means no retry is pending, not that a bitmap exists.
	 */
	private LoadState albumArtworkLoaded = LoadState.NOT_LOADED;
	/**
	 * The most recently started task; a finishing task compares itself with this to tell whether
	 * its result is still wanted.
	 */
	private GetArtwork artworkRequest = null;
	
// TODO This assumes that the grid of albums and the list of albums will never both be up at the same time.  Make that so?
	protected boolean loadedAsList = false;

	public GeniusMixPlaylist(LibraryResponse.LibraryResponseObject libraryObjectResponse){
		super(libraryObjectResponse);
	} 
	
	public void loadAlbumArtwork(int index, int artworkSize, int artworkResourceId, AbsListView view){
		synchronized (this) {
			// Artwork loaded for the other view type is thrown away so it is refetched for this
			// one.
			if(this.albumArtworkLoaded == LoadState.LOADED && loadedAsList != view instanceof ListView){
				this.clearArtwork();
			}
			
			// LOADING also passes this check, so a second call while a fetch is running cancels
			// that fetch and starts a new one.
			if(this.albumArtworkLoaded != LoadState.LOADED){
				loadedAsList = view instanceof ListView;
				if(this.artworkRequest != null){
					// Cancelling triggers onCancelled, which aborts the network request; a
					// cancelled task is also no longer artworkRequest, so any result it still
					// produces is dropped.
					this.artworkRequest.cancel(true);
				}
				this.albumArtworkLoaded = LoadState.LOADING;
				this.artworkRequest = new GetArtwork();
				// The argument order must match the casts at the top of doInBackground.
				this.artworkRequest.execute(index, artworkSize, artworkResourceId, view);
			}
		}
	}
	
	/**
	 * Leaves artworkRequest untouched; the next loadAlbumArtwork call starts a new fetch.
	 */
	public void clearArtwork(){
		synchronized (this) {
			this.albumArtworkLoaded = LoadState.NOT_LOADED;
			this.albumArtwork = null;
		}
	}
	
	/**
	 * The returned value picks the URL path: "item" uses items/, "container" uses containers/,
	 * anything else uses groups/ plus a group-type query parameter.
	 */
	protected String getGroupType(){
		return "container";
	}
	
	/**
	 * Returns {index, resourceId, view} when a current fetch succeeds, and null on failure, on
	 * missing session data or when superseded.
	 */
	private class GetArtwork extends AsyncTask<Object, Void, Object[]> {
		private LibraryRequest request = null;
		
		@Override
		protected Object[] doInBackground(Object... params) {
			int index = (Integer) params[0];  // This is the index in the album group list that will need to be updated
			int artworkSize = (Integer) params[1];  // This is the size of the image to be fetched
			int artworkResourceId = (Integer) params[2];  // This is the resource ID of the ImageView to be updated
			AbsListView view = (AbsListView) params[3];  // This is the way to get details about the ListView
			
			Library library = LibraryInformation.getInstance().getLibrary();
			LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
			String sessionId = LibraryInformation.getInstance().getSessionId();
			// If the library, database or session is missing no request is sent, and control falls
			// through to the failure handling below.
			if(library != null && database != null && sessionId != null){
				String address = String.format(Locale.ENGLISH, "http://%s:%d", library.getAddress(), library.getPort());
				String path = String.format(Locale.ENGLISH, "/databases/%d/", database.getId());
				boolean addGroupType = false;
				
				String groupType = GeniusMixPlaylist.this.getGroupType();
				if(groupType.equals("item")){
					path += String.format(Locale.ENGLISH, "items/%d/extra_data/artwork", GeniusMixPlaylist.this.getId());
				} else if(groupType.equals("container")){
					path += String.format(Locale.ENGLISH, "containers/%d/extra_data/artwork", GeniusMixPlaylist.this.getId());
				} else {
					path += String.format(Locale.ENGLISH, "groups/%d/extra_data/artwork", GeniusMixPlaylist.this.getId());
					addGroupType = true;
				}
				
				// For example, database 1, playlist 42, size 128 and session s give
				// "/databases/1/containers/42/extra_data/artwork?mw=128&mh=128&session-id=s";
				// width and height are both artworkSize.
				path += String.format(Locale.ENGLISH, "?mw=%d&mh=%d&session-id=%s", artworkSize, artworkSize, LibraryInformation.getInstance().getSessionId());
				if(addGroupType){
					path += String.format(Locale.ENGLISH, "&group-type=%s", groupType);
				}
				
				try{
					this.request = new LibraryRequest(address, path);
					this.request.sendRequest(false);
					byte[] image = this.request.getResponse();
					// BitmapFactory returns null for bytes it cannot decode, which leaves
					// albumArtwork null while the state still becomes LOADED.
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					synchronized (GeniusMixPlaylist.this) {
						// A newer task has replaced this one, so its bitmap must not overwrite the
						// newer state.
						if(GeniusMixPlaylist.this.artworkRequest != this){
							return null;
						}
						GeniusMixPlaylist.this.albumArtwork = bitmap;
						GeniusMixPlaylist.this.albumArtworkLoaded = LoadState.LOADED;
					}
					return new Object[]{index, artworkResourceId, view};
				} catch (LibraryRequestException e) {
					Log.w(TAG, "Unable to retrieve album artwork.  Error code: " + e.getHttpErrorCode());
				} catch (IOException e) {
					Log.w(TAG, "Unable to retrieve album artwork.  Error code: " + e.getMessage());
				} catch (LibraryRequestCancelException e) {
					Log.w(TAG, "Unable to retrieve album artwork.  Request cancelled");
				}
  
			}
			
			// Failure path: marking LOADED stops the row from requesting again on every redraw,
			// and getAlbumArtwork keeps returning the placeholder.
			synchronized (GeniusMixPlaylist.this) {
				if(GeniusMixPlaylist.this.artworkRequest == this){
					GeniusMixPlaylist.this.albumArtworkLoaded = LoadState.LOADED;
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request is null if cancellation came before the background work created it.
			if(this.request != null){
				this.request.cancel();
			}
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			if(result != null){
				int index = (Integer) result[0];
				int resourceId = (Integer) result[1];
				AbsListView view = (AbsListView) result[2];  // This is the way to get details about the ListView
				
				// If artwork was read, then see if the view needs to be updated
				if(GeniusMixPlaylist.this.albumArtwork != null){
					try{
// TODO This may be called when scrolled past the item... check that this works
						if(index >= view.getFirstVisiblePosition() && index <= view.getLastVisiblePosition()){
							int visibleIndex = index - view.getFirstVisiblePosition(); 
							View itemView = view.getChildAt(visibleIndex);
							ImageView itemAlbumArt = (ImageView) itemView.findViewById(resourceId);
							itemAlbumArt.setImageBitmap(GeniusMixPlaylist.this.albumArtwork);
						}
					} catch (Exception e){
						Log.e(TAG, "Error displaying album artwork after load: " + e.getMessage());
					}
				}
			} 
		}
	}

	/**
	 * Returns the stored bitmap whatever view type it was loaded for; only the placeholder depends
	 * on whether the view is a ListView or a grid.
	 */
	public Bitmap getAlbumArtwork(AbsListView view) {
		Bitmap ret = this.albumArtwork;
		if(ret == null){
			if(view instanceof ListView){
				ret = ((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums)).getBitmap();
			} else {
				ret = ((BitmapDrawable)RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_grid)).getBitmap();
			}
		}
			
		return ret;
	}
	
	public LoadState isAlbumArtworkLoaded(AbsListView view) {
		LoadState ret = LoadState.NOT_LOADED;
		// Artwork loaded for the other view type counts as not loaded
		synchronized (this) {
	    	ret = this.albumArtworkLoaded;
	    	// Same view-type check as loadAlbumArtwork, so both methods agree on when a reload is
	    	// needed.
	    	if(this.albumArtworkLoaded == LoadState.LOADED && loadedAsList != view instanceof ListView){
	    		ret = LoadState.NOT_LOADED;
	    	}
		}
		
		return ret;
	}
}
