/*
 * Wraps one podcast episode from a library response. The constructor parses series, creator,
 * duration, description, air date and the played, HD and video flags. The played flag and the
 * owning PodcastSeries can be set afterwards.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.Date;

public class Podcast extends LibraryNamedWithArtworkObject
{
	private String seriesName = null;
	private String podcastCreator = null;
	private int showTime = 0;
	private int containerId = 0;
	private String description = null;
	private Date aired = null;
	private boolean beenPlayed = false;
	private boolean hd = false;
	private int mediaKind = 0;
	private boolean video = false;

	/**
	 * Not filled from response data; it stays null until setPodcastSeries is called.
	 */
	private PodcastSeries series = null;


	public Podcast(LibraryResponse.LibraryResponseObject podcastObject)
	{
		super(podcastObject);

		seriesName = podcastObject.getString("asal");
		podcastCreator = podcastObject.getString("asar");
		showTime = podcastObject.getInt("astm");
		containerId = podcastObject.getInt("mcti");
		description = podcastObject.getString("ascn");
		// The air date prefers asdr and falls back to asda, converting seconds to milliseconds.
		// Casting to long before multiplying by 1000 avoids int overflow: 1,000,000,000 seconds
		// becomes 10^12 ms, far beyond the int range.
		if (podcastObject.containsKey("asdr"))
			aired = new Date((long)podcastObject.getInt("asdr") * (long)1000);
		else
			aired = new Date((long)podcastObject.getInt("asda") * (long)1000);
		// Each of these flags is true only when its field is exactly 1.
		beenPlayed = podcastObject.getInt("ashp") == 1;
		hd = podcastObject.getInt("aeHD") == 1;
		mediaKind = podcastObject.getInt("aeMK");
		video = podcastObject.getInt("aeHV") == 1;
	}


    @Override
    protected String getGroupType()
    {
        return "item";
    }


    @Override
    public int getDefaultImageResourceId(AdapterView<?> listView)
    {
    	return R.attr.persondot;
    }

    
	public void setHasBeenPlayed(boolean beenPlayed)
	{
		this.beenPlayed = beenPlayed;
	}


	public String getPodcastCreator()
	{
		return podcastCreator;
	}


	public int getShowTime()
	{
		return showTime;
	}


	public int getContainerId()
	{
		return containerId;
	}


	public String getDescription()
	{
		return description;
	}


	public String getSeriesName()
	{
		return seriesName;
	}


	public Date getDateAired()
	{
		return aired;
	}


	public boolean hasBeenPlayed()
	{
		return beenPlayed;
	}


	public boolean isHD()
	{
		return hd;
	}


	public PodcastSeries getPodcastSeries()
	{
		return series;
	}


	public void setPodcastSeries(PodcastSeries series)
	{
		this.series = series;
	}


	public boolean isVideo()
	{
		return video;
	}
}
