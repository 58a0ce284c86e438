/*
 * Holds one course class read from a server response: course name, teacher, duration, description,
 * air date, and flags for played, HD and video, plus a link back to its Course. The played flag
 * can change later through setHasBeenPlayed.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.Date;

public class CourseClass extends LibraryNamedWithArtworkObject {
	
	private String courseName = null;
	private String teacher = null;
	private int showTime = 0;
	private int containerId = 0;
	private String description = null;
	private Date aired = null;
	private boolean beenPlayed = false;
	private boolean hd = false;
	private int mediaKind = 0;
	private boolean video = false;
	
	private Course course = null;
	
	public CourseClass(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		courseName = lro.getString("asal");
		teacher = lro.getString("asar");
		showTime = lro.getInt("astm");
		containerId = lro.getInt("mcti");
		description = lro.getString("ascn");
		
		// The asdr timestamp is preferred and asda is the fallback. Either is read as seconds and
		// widened to long before it is scaled to milliseconds.
		if(lro.containsKey("asdr"))
			aired = new Date((long)lro.getInt("asdr") * 1000);
		else
			aired = new Date((long)lro.getInt("asda") * 1000);
		
		// Each flag is true only when its value is exactly 1; any other value gives false.
		beenPlayed = (lro.getInt("ashp") == 1);
		hd = (lro.getInt("aeHD") == 1);
		mediaKind = lro.getInt("aeMK");
		video = (lro.getInt("aeHV") == 1);
	}
	
	@Override
	protected String getGroupType() {
		return "item";
	}
	
	@Override
	public int getDefaultImageResourceId(AdapterView<?> parent) {
		return R.attr.gradhat;
	}

	/**
	 * This leaves the owning Course's unviewed count unchanged; that count changes only through
	 * decrementTotalUnviewed.
	 */
	public void setHasBeenPlayed(boolean beenPlayed) {
		this.beenPlayed = beenPlayed;
	}
	
	public String getTeacher() {
		return teacher;
	}

	public int getShowTime() {
		return showTime;
	}

	public int getContainerId() {
		return containerId;
	}

	public String getDescription() {
		return description;
	}

	public String getCourseName() {
		return courseName;
	}

	public Date getDateAired() {
		return aired;
	}

	public boolean hasBeenPlayed() {
		return beenPlayed;
	}

	public boolean isHD() {
		return hd;
	}

	public Course getCourse() {
		return course;
	}
	
	public void setCourse(Course course) {
		this.course = course;
	}
	
	public boolean isVideo() {
		return video;
	}
}
