package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Series class represents any content that contains TVShow objects within a
 * <code>LibraryInformation</code> object.
 * 
 */
public class Series extends LibraryNamedWithArtworkObject {

	private String creatorName;
	private int totalShows;
	private int totalTime;
	private Date dateReleased;
	private int totalUnviewed;
	private boolean createdFromTVShow;
	private boolean loaded;
	private String header;
	private List<TVShow> shows;
	private Map<Integer, TVShow> showsMap;

	/**
	 * Package-private placeholder with no response data: no shows, counts at zero, and the
	 * localized unknown-album name.
	 */
	Series() {
		super();
		this.creatorName = "";
		this.totalShows = 0;
		this.totalTime = 0;
		this.dateReleased = null;
		this.totalUnviewed = 0;
		this.createdFromTVShow = false;
		this.loaded = false;
		this.header = "";
		this.shows = null;
		this.showsMap = null;
		this.name = RetuneApplication.getAppContext().getString(R.string.unknown_album);
	}

	/**
	 * Creates a Series within the specified
	 * <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object
	 *            a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public Series(LibraryResponse.LibraryResponseObject Object) {
		super(Object);

		this.creatorName = "";
		this.totalShows = 0;
		this.totalTime = 0;
		this.dateReleased = null;
		this.totalUnviewed = 0;
		this.createdFromTVShow = false;
		this.loaded = false;
		this.header = "";
		this.shows = null;
		this.showsMap = null;
		this.creatorName = Object.getString("asaa");
		// Starts at zero whatever the server sent; addShow and addNewSeason build the count up.
		this.totalShows = 0;
		this.totalTime = Object.getInt("astm");
		this.dateReleased = new Date(Object.getInt("asdr") * 1000L);
		this.createdFromTVShow = false;
		this.totalUnviewed = 0;
	}

	/**
	 * Builds a Series from an episode's response. The name comes from the series-name field, and
	 * getGroupType then returns "item" instead of "artists".
	 */
	public static Series createSeriesFromDBTVShow(LibraryResponse.LibraryResponseObject Object) {
		Series s = new Series(Object);
		s.name = Object.getString("aeSN");
		s.createdFromTVShow = true;
		return s;
	}

	/**
	 * Gets the remote iTunes type of the Series.
	 * 
	 * @return The string "item" if created from a TVShow, "artists" otherwise.
	 */
	@Override
	protected String getGroupType() {
		if (this.createdFromTVShow) {
			return "item";
		} else {
			return "artists";
		}
	}

	/**
	 * Gets the default artwork for this Series.
	 * 
	 * @param ParentView
	 *            an AdapterView this Series is contained within.
	 * @return The tv attribute resource.
	 */
	@Override
	public int getDefaultImageResourceId(AdapterView<?> ParentView) {
		return R.attr.tv;
	}

	/**
	 * Decrements the total number of unviewed TVShow objects in this series.
	 */
	public void decrementTotalUnviewed() {
		this.totalUnviewed--;
	}
	
	/**
	 * The list and map are created on first use, so getShows returns null until a show is added.
	 * Each show is linked back to this series.
	 */
	public void addShow(TVShow Show) {
		if (!Show.hasBeenPlayed()) {
			this.totalUnviewed++;
		}
		this.totalShows++;
		
		if (this.shows == null) {
			this.shows = new ArrayList<TVShow>();						
			this.showsMap = new HashMap<Integer, TVShow>();
		}
		
		// Adding the same id twice counts it twice and lists it twice; the map keeps the last.
		this.showsMap.put(Show.getId(), Show);
		this.shows.add(Show);
		Show.setSeries(this);
	}
	
	/**
	 * Merges only the counters; the other season's shows stay in its own list.
	 */
	public void addNewSeason(Series other) {
		this.totalUnviewed += other.totalUnviewed;
		this.totalShows += other.totalShows;
		this.totalTime += other.totalTime;
	}

	/**
	 * Gets the name of the Series creator.
	 * 
	 * @return The creator name.
	 */
	public String getCreatorName() {
		return this.creatorName;
	}

	/**
	 * Gets the total show (or episode) count within this Series object.
	 * 
	 * @return A count of the total number of TVShow objects in this Series.
	 */
	public int getTotalShows() {
		return this.totalShows;
	}

	/**
	 * Gets the total time of this series.
	 * 
	 * @return The total time of this Series.
	 */
	public int getTotalTime() {
		return this.totalTime;
	}

	/**
	 * Gets the release date of this Series.
	 * 
	 * @return The release date.
	 */
	public Date getDateReleased() {
		return this.dateReleased;
	}

	/**
	 * Gets the number of unviewed TVShow objects in this series.
	 * 
	 * @return The count of unviewed TVShow objects.
	 */
	public int getTotalUnviewed() {
		return this.totalUnviewed;
	}

	/**
	 * Set the loaded flag on this entire season.
	 */
	public void setIsLoaded(boolean IsLoaded) {
		this.loaded = IsLoaded;
	}
	
	/**
	 * Check if this season is fully loaded.
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Gets the associated TVShow objects within this Series.
	 * 
	 * @return A list of TVShow objects.
	 */
	public List<TVShow> getShows() {
		return this.shows;
	}

	/**
	 * So that resorts on the Series UI will cache the correct header.
	 * 
	 * @param header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		// The constructor starts the header as an empty string, so the first-letter fallback
		// applies only after setHeader(null).
		if (this.header == null) {
			return LetterNotificationHelper.getFirstCharacter(name,
					ignoreTheAndA);
		}
		return this.header;
	}
}
