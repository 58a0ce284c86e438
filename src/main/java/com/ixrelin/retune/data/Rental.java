package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.helpers.TimeFormatter;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.Date;

/**
 * The Rental class represents a rented movie within a
 * <code>LibraryInformation</code> object.
 *
 */
public class Rental extends LibraryNamedWithArtworkObject {

	private String director;
	private String albumStuff;
	private Date dateAdded;
	private Date dateReleased;
	private int movieTime;
	private int containerItemId;
	private String shortDescription;
	private boolean hd;
	private boolean beenPlayed;
	private Date rentalStart;
	private long rentalPeriod;
	private Date rentalPlayedStart;
	private long rentalPlayedPeriod;
	private String expiresIn;
	private String header;
	
	/**
	 * Creates a Rental within the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public Rental(LibraryResponse.LibraryResponseObject Object) {
		super(Object);

		this.director = "";
		this.albumStuff = "";
		this.dateAdded = null;
		this.dateReleased = null;
		this.movieTime = 0;
		this.containerItemId = 0;
		this.shortDescription = "";
		this.hd = false;
		this.beenPlayed = false;
		this.rentalStart = null;
		this.rentalPeriod = 0;
		this.rentalPlayedStart = null;
		this.expiresIn = "";
		this.header = "";
		this.director = Object.getString("asar");
		this.albumStuff = Object.getString("asal");
		// Converts seconds to milliseconds. The 1000L keeps the product in long math so large
		// second counts don't overflow int.
		this.dateAdded = new Date(Object.getInt("asda") * 1000L);
		this.dateReleased = new Date(Object.getInt("asdr") * 1000L);
		this.movieTime = Object.getInt("astm");
		this.containerItemId = Object.getInt("mcti");
		this.shortDescription = Object.getString("ascn");
		this.beenPlayed = Object.getInt("ashp") == 1;
		this.hd = Object.getInt("aeHD") == 1;
		this.rentalStart = new Date(Object.getInt("asda") * 1000L + (Object.getInt("aeRS") * 1000L));
		this.rentalPeriod = Object.getInt("aeRD") * 1000L;
		// A nonzero aeRP marks the rental as played even when ashp is not 1. The play start is
		// rentalStart moved by aeRP minus aeRS, in seconds.
		if (Object.getInt("aeRP") == 0) {
			this.rentalPlayedStart = null;
		} else {
			this.rentalPlayedStart = new Date(this.rentalStart.getTime() + ((Object.getInt("aeRP") - Object.getInt("aeRS")) * 1000L));
			this.beenPlayed = true;
		}
		
		this.rentalPlayedPeriod = Object.getInt("aeRU") * 1000L;
		
		// This must run last, because it reads beenPlayed, both start dates and both periods set
		// above.
		this.updateExpires();
		
	}
	
	/**
	 * This does not refresh expiresIn; call updateExpires afterwards.
	 */
	public void setHasBeenPlayed(boolean HasBeenPlayed) {
		this.beenPlayed = HasBeenPlayed;
	}
	
	/**
	 * Rebuilds expiresIn from the current clock. Played rentals count down from the play start;
	 * unplayed ones count down from the rental start in whole days.
	 */
	public void updateExpires() {
		
		Date now = new Date();
		
		if (this.beenPlayed) {
			// If the rental is played but has no known start, the clock starts now and is kept, so
			// later calls count from this first call.
			if (this.rentalPlayedStart == null) {
				this.rentalPlayedStart = now;
			}
			
			long timeLeft = this.rentalPlayedStart.getTime() + this.rentalPlayedPeriod;
			timeLeft = timeLeft - now.getTime();
			
			this.expiresIn = "Expires in " + TimeFormatter.millisecondsToString(timeLeft);
		} else {
			long timeLeft = this.rentalStart.getTime() + this.rentalPeriod;
			timeLeft = timeLeft - now.getTime();
			// Division truncates toward zero: 47 hours left gives 1, and anything within 24 hours
			// either side of expiry gives 0.
			timeLeft = timeLeft / (1000 * 60 * 60 * 24);
			
			if (timeLeft == 1) {
				this.expiresIn = "Expires in 1 day";
			} else if (timeLeft == 0) {
				this.expiresIn = "Expires in less than a day";
			} else {
				this.expiresIn = "Expires in " + timeLeft + " days";
			}
		}
	}
	
	@Override
	public int getDefaultImageResourceId(AdapterView<?> ParentView) {
		return R.attr.movie;
	}
	
	/**
	 * Gets the director of the video, as set in the iTunes artist metadata field.
	 * 
	 * @return A string representing the director.
	 */
	public String getDirector() {
		return this.director;
	}
	
	/**
	 * Gets the video's album stuff, as set in the iTunes album metadata field.
	 * 
	 * @return A string representing the video's album stuff.
	 */
	public String getAlbumStuff() {
		return this.albumStuff;
	}
	
	/**
	 * Gets the video's date added to iTunes.
	 * 
	 * @return A date representing the date added.
	 */
	public Date getDateAdded() {
		return this.dateAdded;
	}
	
	/**
	 * Gets the video's date released as it was set in the date in the iTunes metadata.
	 * 
	 * @return A date representing the date released.
	 */
	public Date getDateReleased() {
		return this.dateReleased;
	}
	
	/**
	 * Gets the short description, as set in the iTunes metadata.
	 * 
	 * @return A string representing the short description.
	 */
	public String getShortDescription() {
		return this.shortDescription;
	}
	
	/**
	 * Gets the time the movie lasts, in seconds.
	 * 
	 * @return Movie play time in seconds.
	 */
	public int getMovieTime() {
		return this.movieTime;
	}
	
	/**
	 * Gets the raw "mcti" container item id.
	 * 
	 * @return The container item id.
	 */
	public int getContainerId() {
		return this.containerItemId;
	}
	
	/**
	 * Returns true if the video is in HD.
	 * 
	 * @return True if the video is HD, false if SD.
	 */
	public boolean isHD() {
		return this.hd;
	}
	
	/**
	 * Returns a string describing the rental expiration.
	 * 
	 * @return A string describing how much time is left for this movie.
	 */
	public String getExpiresIn() {
		return this.expiresIn;
	}
	
	/**
	 * Returns true if the user has started this movie rental's playback at least once.
	 * 
	 * @return True if the movie has been at least partially played, false otherwise.
	 */
	public boolean hasBeenPlayed() {
		return this.beenPlayed;
	}

	/**
	 * So that resorts on the Rental UI will cache the correct header.
	 * @param header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		if (this.header == null) {
			return LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA);
		}
		return this.header;
	}
}
