/*
 * Holds one course with school, class count, total time and release date from a server response,
 * plus the classes loaded for it. setClasses builds each CourseClass, links it back to this
 * course, and counts the unplayed ones into totalUnviewed. decrementTotalUnviewed then lowers that
 * count one at a time.
 */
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

public class Course extends LibraryNamedWithArtworkObject {
	
	private String school = "";
	private int totalClasses = 0;
	private int totalTime = 0;
	private Date dateReleased = null;
	
	private int totalUnviewed = 0;
	
	private String header = "";

	private List<CourseClass> classes = null;
	private Map<Integer, CourseClass> classesMap = null;

	public Course(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		school = lro.getString("asaa");
		totalClasses = lro.getInt("mimc");
		totalTime = lro.getInt("astm");
		// The response value is in seconds. Casting to long before multiplying keeps large values
		// from overflowing int, so 3,000,000 becomes 3,000,000,000 ms.
		dateReleased = new Date((long)lro.getInt("asdr") * 1000);
		totalUnviewed = 0;
	}
	
	@Override
	protected String getGroupType() {
		return "albums";
	}
	
	@Override
	public int getDefaultImageResourceId(AdapterView<?> parent) {
		return R.attr.gradhat;
	}
	
	public void decrementTotalUnviewed() {
		totalUnviewed--;
	}
	
	public void setClasses(List<LibraryResponse.LibraryResponseObject> classList) {
		classes = new ArrayList<>();
		classesMap = new HashMap<>();
		
		for(LibraryResponse.LibraryResponseObject lro : classList) {
			CourseClass courseClass = new CourseClass(lro);
			
			// A class counts as unviewed when its ashp value is not 1.
			if(!courseClass.hasBeenPlayed()) {
				totalUnviewed++;
			}
			
			courseClass.setCourse(this);
			classes.add(courseClass);
			// The map is keyed by each class's integer id.
			classesMap.put(courseClass.getId(), courseClass);
		}
	}

	public String getSchool() {
		return school;
	}

	public int getTotalClasses() {
		return totalClasses;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public Date getDateReleased() {
		return dateReleased;
	}
	
	public int getTotalUnviewed() {
		return totalUnviewed;
	}

	public List<CourseClass> getClasses() {
		return classes;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
}
