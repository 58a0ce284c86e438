package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PodcastSeries class represents a podcast series within a <code>LibraryInformation</code> object.
 * PodcastSeries objects have a container relationship with zero or more Podcast objects.
 * 
 */
public class PodcastSeries extends LibraryNamedWithArtworkObject {
	
	private String creatorName;
	private int totalShows;
	private int totalTime;
	private Date dateReleased;
	private int totalUnviewed;
	private String header;
	/**
	 * Both stay null until setPodcasts runs. The list keeps response order and the map finds
	 * episodes by id.
	 */
	private List<Podcast> podcasts;
	private Map<Integer, Podcast> podcastsMap;
	
	/**
	 * Creates a PodcastSeries within the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public PodcastSeries(LibraryResponse.LibraryResponseObject Object) {
		super(Object);
		
		this.creatorName = "";
		this.totalShows = 0;
		this.totalTime = 0;
		this.dateReleased = null;
		this.totalUnviewed = 0;
		this.header = "";
		this.podcasts = null;
		this.podcastsMap = null;
		// These response values replace the defaults above. totalShows is the server's count, not
		// the size of the podcasts list.
		this.creatorName = Object.getString("asaa");
		this.totalShows = Object.getInt("mimc");
		this.totalTime = Object.getInt("astm");
		// Converts seconds to milliseconds. The 1000L makes the product a long, so 2,000,000,000 s
		// becomes 2,000,000,000,000 ms instead of overflowing int.
		this.dateReleased = new Date(Object.getInt("asdr") * 1000L);
		this.totalUnviewed = 0;
	}
	
	/**
	 * Gets the remote iTunes type of the PodcastSeries.
	 * 
	 * @return The string "albums".
	 */
	@Override
	protected String getGroupType() {
		return "albums";
	}
	
	/**
	 * Gets the default artwork for this PodcastSeries.
	 * 
	 * @param ParentView an AdapterView this PodcastSeries is contained within.
	 * @return The persondot attribute resource.
	 */
	@Override
	public int getDefaultImageResourceId(AdapterView<?> ParentView) {
		return R.attr.persondot;
	}
	
	/**
	 * Decrements the total number of unviewed Podcast objects in this series. 
	 */
	public void decrementTotalUnviewed() {
		// There is no lower bound, so more calls than there are unplayed episodes drive the count
		// negative.
		this.totalUnviewed--;
	}

	/**
	 * Associate the specified list of Podcast objects to this series.
	 * 
	 * @param Children a list of <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public void setPodcasts(List<LibraryResponse.LibraryResponseObject> Children) {
		// Each call replaces both collections, but totalUnviewed is not reset, so it adds to the
		// count left by earlier calls.
		this.podcasts = new ArrayList<Podcast>();
		this.podcastsMap = new HashMap<Integer, Podcast>();

		for (LibraryResponse.LibraryResponseObject o : Children) {
			Podcast p = new Podcast(o);

			if (!p.hasBeenPlayed()) {
				this.totalUnviewed++;
			}
			
			p.setPodcastSeries(this);			
			this.podcasts.add(p);		
			// With duplicate ids the list holds every episode and the map keeps the last one.
			this.podcastsMap.put(p.getId(), p);
		}
	}
	
	/**
	 * Gets the name of the PodcastSeries creator.
	 * 
	 * @return The creator name.
	 */
	public String getCreatorName() {
		return this.creatorName;
	}
	
	/**
	 * Gets the total show (or episode) count within this PodcastSeries object.
	 *
	 * @return A count of the total number of Podcast objects in this PodcastSeries.
	 */
	public int getTotalShows() {
		return this.totalShows;
	}
	
	/**
	 * Gets the total time of this podcast series.
	 * 
	 * @return The total time of this PodcastSeries.
	 */
	public int getTotalTime() {
		return this.totalTime;
	}
	
	/**
	 * Gets the release date of this PodcastSeries.
	 * 
	 * @return The release date.
	 */
	public Date getDateReleased() {
		return this.dateReleased;
	}
	
	/**
	 * Gets the number of unviewed Podcast objects in this series.
	 * 
	 * @return The count of unviewed Podcast objects.
	 */
	public int getTotalUnviewed() {
		return this.totalUnviewed;
	}
	
	/**
	 * Gets the list of associated Podcast objects in this series.
	 * 
	 * @return The list of associated Podcast objects
	 */
	public List<Podcast> getPodcasts() {
		return this.podcasts;
	}

	/**
	 * So that resorts on the PodcastSeries UI will cache the correct header.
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
			return LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA);
		}
		return this.header;
	}
}
