package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.Date;

/**
 * The TVShow class represents a TV show episode within a
 * <code>LibraryInformation</code> object.
 * 
 */
public class TVShow extends LibraryNamedWithArtworkObject {

	private String category;
	private int showTime;
	private String showName;
	private int containerId;
	private String description;
	private String seriesName;
	private int episodeNumber;
	private int seasonNumber;
	private Date aired;
	private boolean beenPlayed;
	private boolean hd;
	private Series series;
	
	/**
	 * Creates a TVShow within the specified
	 * <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object
	 *            a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public TVShow(LibraryResponse.LibraryResponseObject Object) {
		super(Object);

		this.category = "";
		this.showTime = 0;
		this.showName = "";
		this.containerId = 0;
		this.description = "";
		this.seriesName = "";
		this.episodeNumber = 0;
		this.seasonNumber = 0;
		this.aired = null;
		this.beenPlayed = false;
		this.hd = false;
		this.series = null;
		// The category comes from the album field and the show name from the artist field.
		this.category = Object.getString("asal");
		this.showName = Object.getString("asar");
		this.showTime = Object.getInt("astm");
		this.containerId = Object.getInt("mcti");
		this.description = Object.getString("ascn");
		this.seriesName = Object.getString("aeSN");
		this.episodeNumber = Object.getInt("aeES");
		this.seasonNumber = Object.getInt("aeSU");
		// Falls back to the date added when the response has no release date. Both are seconds,
		// scaled to milliseconds in long math.
		if (Object.containsKey("asdr")) {
			this.aired = new Date(Object.getInt("asdr") * 1000L);
		} else {
			this.aired = new Date(Object.getInt("asda") * 1000L);
		}
		// Only the value 1 counts as played or as HD.
		this.beenPlayed = Object.getInt("ashp") == 1;
		this.hd = Object.getInt("aeHD") == 1;
	}
	
	/**
	 * Gets the remote iTunes type of the TVShow.
	 * 
	 * @return The string "item".
	 */
	@Override
	protected String getGroupType() {
		return "item";
	}
	
	/**
	 * Gets the default artwork for this TVShow.
	 * 
	 * @param ParentView
	 *            an AdapterView this TVShow is contained within.
	 * @return The tv attribute resource.
	 */
	@Override
	public int getDefaultImageResourceId(AdapterView<?> ParentView) {
		return R.attr.tv;
	}

	/**
	 * Sets whether this TVShow has been played.
	 */
	public void setHasBeenPlayed(boolean HasBeenPlayed) {
		this.beenPlayed = HasBeenPlayed;
	}

	/**
	 * Gets the category of the video, as set in the iTunes album metadata
	 * field.
	 * 
	 * @return A string representing the category.
	 */
	public String getCategory() {
		return this.category;
	}

	/**
	 * Gets the show name, as set in the iTunes artist metadata field.
	 * 
	 * @return A string representing the show name.
	 */
	public String getShowName() {
		return this.showName;
	}

	/**
	 * Gets the time this show lasts, in seconds.
	 * 
	 * @return show play time in seconds.
	 */
	public int getShowTime() {
		return this.showTime;
	}

	/**
	 * Gets the raw "mcti" container item id.
	 * 
	 * @return The container item id.
	 */
	public int getContainerId() {
		return this.containerId;
	}

	/**
	 * Gets the description of the video, as set in the iTunes metadata.
	 * 
	 * @return A string representing the description.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Gets the series name of the TV show, as set in the iTunes series name
	 * metadata field.
	 * 
	 * @return A string representing the series name.
	 */
	public String getSeriesName() {
		return this.seriesName;
	}

	/**
	 * Gets the episode number.
	 * 
	 * @return An number representing the episode number within a season.
	 */
	public int getEpisodeNumber() {
		return this.episodeNumber;
	}

	/**
	 * Gets the season number.
	 * 
	 * @return A number representing the season number within a series.
	 */
	public int getSeasonNumber() {
		return this.seasonNumber;
	}

	/**
	 * Gets the date aired.
	 * 
	 * @return A date representing the date aired.
	 */
	public Date getDateAired() {
		return this.aired;
	}

	/**
	 * Returns true if this TV show has been played.
	 * 
	 * @return True if the show has been played, false otherwise.
	 */
	public boolean hasBeenPlayed() {
		return this.beenPlayed;
	}

	/**
	 * Returns true if the video is in HD.
	 * 
	 * @return True if the video is HD, false if SD.
	 */
	public boolean isHD() {
		return this.hd;
	}
	
	public Series getSeries() {
		return this.series;
	}
	
	/**
	 * Series.addShow sets this; it stays null until the show is added to a series.
	 */
	public void setSeries(Series AssociatedSeries) {
		this.series = AssociatedSeries;
	}

}
