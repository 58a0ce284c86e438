package com.ixrelin.retune.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.ui.components.DragSortListViewWithItemDropDowns;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.enums.LoadState;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryRequestCancelException;
import com.ixrelin.retune.net.LibraryRequestException;
import com.ixrelin.retune.net.LibraryResponse;

import java.io.IOException;
import java.util.Locale;

/**
 * A named library object whose artwork is fetched once through the shared ArtworkPool. The object
 * records whether that artwork was loaded for a list or a grid view.
 */
public class LibraryNamedWithArtworkObject extends LibraryNamedObject {

    /** The class tag for logging. */
    private final static String TAG = LibraryNamedWithArtworkObject.class.getSimpleName();

    protected Bitmap albumArtwork = null;
    protected LoadState albumArtworkLoaded = LoadState.NOT_LOADED;
    protected GetArtwork artworkRequest = null;
    /**
     * A cached bitmap counts as not loaded when the other kind of view asks for it.
     */
    protected boolean loadedAsList = false;

    LibraryNamedWithArtworkObject() {
        super();
    }

    public LibraryNamedWithArtworkObject(LibraryResponse.LibraryResponseObject response) {
        super(response);
    }

    /**
     * Gets if the artwork stretches the width of the view.
     *
     * @return If the artwork fills the width of the screen.
     */
    public boolean shouldStretchArtwork() { return false; }

    //region Album Artwork Methods/Properties

    /**
     * Gets the artwork from the library and loads it into the Image View for the item.
     *
     * @param position The position of the object.
     * @param size     The size of the image.
     * @param resourceId   The resource id of the image view to load artwork into.
     */
    public void loadAlbumArtwork(int position, int size, int resourceId, AdapterView<?> listView) {
        synchronized (this) {
            // Artwork cached for a list is dropped when a grid asks for it, and the other way
            // round.
            if (albumArtworkLoaded == LoadState.LOADED &&  loadedAsList != isViewAListView(listView)) {
                clearArtwork();
            }

            if (albumArtworkLoaded != LoadState.LOADED) {
                loadedAsList = isViewAListView(listView);

                if (!shouldStretchArtwork()) {
                    // The size arrives in dp and is converted to pixels, unless the artwork
                    // stretches, in which case it is used as given.
                    size = (int)DisplayInformation.convertDpToPixel(size, listView.getContext());
                }

                // At most one request per object is in flight. A repeated call points the pending
                // request at the latest position and view instead of starting another.
                if (artworkRequest != null) {
                    artworkRequest.updateData(position, size, resourceId, listView);
                } else {
                    // Marked LOADING before queuing so that isAlbumArtworkLoaded reports the load
                    // as in progress.
                    albumArtworkLoaded = LoadState.LOADING;
                    ArtworkPool pool = LibraryInformation.getInstance().getArtworkPool();
                    artworkRequest = new GetArtwork(position, size, resourceId, listView, pool);

                    pool.startGetArtwork(artworkRequest);
                }
            }
        }
    }

    /**
     * ListView and DragSortListViewWithItemDropDowns both count as lists; any other adapter view
     * is treated as a grid.
     */
    protected boolean isViewAListView(AdapterView<?> listView) {
        boolean isList = (listView instanceof ListView);
        boolean isDragSortList = (listView instanceof DragSortListViewWithItemDropDowns);

        return isList || isDragSortList;
    }

    /**
     * Clears the cached artwork for this object.
     */
    public void clearArtwork() {
        synchronized (this) {
            albumArtworkLoaded = LoadState.NOT_LOADED;
            albumArtwork = null;
        }
    }

    /**
     * Gets the group type for loading extra artwork.  If blank, uses the container artwork.
     *
     * @return The group type.
     */
    protected String getGroupType() { return "item"; }

    /**
     * Gets the AlbumArtwork as a bitmap.
     *
     * @param view The view to get the default image from.
     *
     * @return The AlbumArtwork.  Can return a default bitmap if there's no album artwork.
     */
    public Bitmap getAlbumArtwork(final AdapterView<?> view) {
        Bitmap result;

        synchronized (this) {
            result = albumArtwork;

            if (albumArtwork != null) {
                ArtworkPool pool = LibraryInformation.getInstance().getArtworkPool();
                // The pool is told about the use only when real artwork exists, not for the
                // default image.
                pool.markArtworkUsed(this);
            }
        }

        if (result == null) {
            // Read outside the lock. The themed drawable must be a BitmapDrawable or the cast
            // throws.
            result = ((BitmapDrawable)RetuneApplication.getThemedDrawable(getDefaultImageResourceId(view))).getBitmap();
        }

        return result;
    }

    /**
     * Determines if the Album Artwork is loaded for this object.
     *
     * @param view The view the artwork is/will be loaded into.
     *
     * @return The state of the AlbumArtwork load operation.
     */
    public LoadState isAlbumArtworkLoaded(final AdapterView<?> view) {
        LoadState result = LoadState.NOT_LOADED;

        synchronized (this) {
            result = albumArtworkLoaded;
            // Uses the same list or grid mismatch rule as loadAlbumArtwork.
            if (albumArtworkLoaded == LoadState.LOADED && loadedAsList != isViewAListView(view)) {
                result = LoadState.NOT_LOADED;
            }
        }

        return result;
    }

    /**
     * Gets the default image resource id to use if there is no album artwork.
     *
     * @param view The view to get the resource id for.
     *
     * @return The resource id.
     */
    public int getDefaultImageResourceId(final AdapterView<?> view) {
        int resourceId = R.attr.bg_empty_albums_grid;

        if (isViewAListView(view)) {
            resourceId = R.attr.bg_empty_albums;
        }

        return resourceId;
    }

    //endregion

    /**
     * Gets the database the object is from.
     *
     * @return The database the object is from.
     */
    public LibraryNamedObject getDatabase() {
        // Always the singleton's current database, not necessarily the one the object was read
        // from.
        return LibraryInformation.getInstance().getCurrentDatabase();
    }

    /**
     * The class to help with getting the artwork image asynchronously.
     */
    public class GetArtwork extends AsyncTask<Object, Void, Object[]> {

        /**
         * Kept so that onCancelled can cancel the network request in flight.
         */
        private LibraryRequest request = null;
        private int position;
        private int size;
        private int resId;
        private AdapterView<?> view;
        private ArtworkPool pool;

        /**
         * Create a new instance.
         *
         * @param position The position of the object in the collection.
         * @param size The size of the artwork image to get.
         * @param resId The resource id of the image view to load the artwork into.
         * @param view The view the artwork is/will be loaded into.
         * @param pool The pool of artwork.
         */
        public GetArtwork(int position, int size, int resId, final AdapterView<?> view, final ArtworkPool pool) {
            this.position = position;
            this.size = size;
            this.resId = resId;
            this.view = view;
            this.pool = pool;
        }

        /**
         * Updates the data if a redundant call to re-get the image.
         *
         * @param position The position of the object in the collection.
         * @param size The size of the artwork image to get.
         * @param resId The resource id of the image view to load the artwork into.
         * @param view The view the artwork is/will be loaded into.
         */
        public void updateData(final int position, final int size, final int resId, final AdapterView<?> view) {
            this.position = position;
            this.size = size;
            this.resId = resId;
            this.view = view;
        }

        /**
         * Gets the parent object.
         */
        public LibraryNamedWithArtworkObject getLibraryObject() { return LibraryNamedWithArtworkObject.this; }

        @Override
        protected Object[] doInBackground(Object... arg0) {
            Library library = LibraryInformation.getInstance().getLibrary();
            LibraryNamedObject db = getDatabase();
            String sessionId = LibraryInformation.getInstance().getSessionId();

            // Library information hasn't been loaded so don't process this thread.
            if (library != null && db != null && sessionId != null) {

                // Example for item 42 in database 7 at size 128:
                // "/databases/7/items/42/extra_data/artwork?mw=128&mh=128&session-id=...".
                String urlBase = String.format(Locale.ENGLISH, "http://%s:%d", library.getAddress(), library.getPort());
                String apiUrl = String.format(Locale.ENGLISH, "/databases/%d/", db.getId());

                boolean includeGroupType = false;

                String groupType = getGroupType();
                // "item" selects the items path. Other group types use the groups path and append
                // group-type.
                if (groupType.equals("item")) {
                    apiUrl += String.format(Locale.ENGLISH, "items/%d/extra_data/artwork", getId());
                } else if (groupType == null || groupType == "") {
                    apiUrl += String.format(Locale.ENGLISH, "containers/%d/extra_data/artwork", getId());
                } else {
                    includeGroupType = true;
                    apiUrl += String.format(Locale.ENGLISH, "groups/%d/extra_data/artwork", getId());
                }

                // Width and height are both set to size, so the request is always square.
                apiUrl += String.format(Locale.ENGLISH, "?mw=%d&mh=%d&session-id=%s", size, size, LibraryInformation.getInstance().getSessionId());

                if (includeGroupType) {
                    apiUrl += String.format(Locale.ENGLISH, "&group-type=%s", groupType);
                }

                try {
                    request = new LibraryRequest(urlBase, apiUrl);
                    request.sendRequest(false);

                    byte[] image = request.getResponse();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    // Written from the background thread under the object's lock, only while this
                    // request is still the current load.
                    synchronized (LibraryNamedWithArtworkObject.this) {
                        if (artworkRequest == this) {
                            albumArtwork = bitmap;
                            albumArtworkLoaded = LoadState.LOADED;
                        }
                    }

                    return new Object[] { position, resId, view };
                } catch (LibraryRequestException e) {
                    Log.w(TAG, "Unable to retrieve album artwork.  Error code: " + e.getHttpErrorCode());
                } catch (IOException e) {
                    Log.w(TAG, "Unable to retrieve album artwork.  Error code: " + e.getMessage());
                } catch (LibraryRequestCancelException e) {
                    Log.w(TAG, "Unable to retrieve album artwork.  Request cancelled");
                }
            }

            // On failure, or when library information is missing, the state of a still current load
            // becomes LOADED with no bitmap. loadAlbumArtwork then does not retry until clearArtwork
            // runs, and getAlbumArtwork returns the default image.
            synchronized (LibraryNamedWithArtworkObject.this) {
                if (artworkRequest == this) {
                    albumArtworkLoaded = LoadState.LOADED;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Frees the pool slot before cancelling the underlying request.
            pool.getArtworkFinished(this);
            if (request != null)
                request.cancel();
            artworkRequest = null;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            pool.getArtworkFinished(this);

            // Only a successful load, where params is non null, touches the view.
            if (params != null && albumArtwork != null) {
                try {
                    int pos = position;
                    // The row is off screen, so it is skipped; the bitmap stays cached for when
                    // the row is shown again.
                    if (pos < view.getFirstVisiblePosition() || pos > view.getLastVisiblePosition()) {
                        // The object has been scrolled off screen.
                        artworkRequest = null;
                        return;
                    }

                    // Children are indexed from the first visible position. Example: first visible
                    // 10 and position 13 give child 3.
                    pos = pos - view.getFirstVisiblePosition();

                    View v = view.getChildAt(pos);
                    ImageView imageView = (ImageView)v.findViewById(resId);
                    imageView.setImageBitmap(albumArtwork);
                } catch (Exception ex) {
                    Log.e(TAG, "Error displaying album artwork after load: " + ex.getMessage());
                }
            }

            // Cleared so that a later load can start a new request.
            artworkRequest = null;
        }

        /**
         * Resets the state to NOT_LOADED so a later load starts over. The running task itself is
         * not cancelled here.
         */
        public void cancelRequest() {
            synchronized(LibraryNamedWithArtworkObject.this) {
                albumArtwork = null;
                albumArtworkLoaded = LoadState.NOT_LOADED;
                artworkRequest = null;
            }
        }
    }
}
