/*
 * Holds one output device's state, parsed from a response object or copied from another Speaker:
 * its id, name, flags for computer, Apple TV and video capability, and two volumes. The absolute
 * volume is derived from the relative percentage and a master volume, and updateRelativeVolume
 * works the other way. Callers rerun the matching update after changing the master volume, the
 * active flag or either volume.
 */
package com.ixrelin.retune.data;

import com.ixrelin.retune.net.LibraryResponse;

/**
 * A Speaker represents an output device currently available to the user. These can be Airtunes speakers, computers
 * running a DAAP server, or an AppleTV.
 * 
 */
public class Speaker {
	
	private long id;
	private String name;
	private boolean computer;
	private int relativeVolume;
	private int absoluteVolume;
	private boolean active;
	private boolean appleTV;	
	private boolean videoDevice;
	private boolean currentVideoDevice;

	/**
	 * Copies all nine fields from s, so the defaults assigned first are overwritten.
	 */
	public Speaker(Speaker s) {
		this.computer = false;
		this.relativeVolume = 0;
		this.absoluteVolume = 0;
		this.active = false;
		this.appleTV = false;
		this.videoDevice = false;
		this.currentVideoDevice = false;
		this.id = 0;
		this.name = "";
		
		this.id = s.id;
		this.name = s.name;
		this.computer = s.computer;
		this.relativeVolume = s.relativeVolume;
		this.active = s.active;
		this.appleTV = s.appleTV;
		this.videoDevice = s.videoDevice;
		this.currentVideoDevice = s.currentVideoDevice;
		this.absoluteVolume = s.absoluteVolume;
	}
	
	/**
	 * Creates a Speaker within the specified <code>LibraryResponse.LibraryResponseObject</code>.
	 * 
	 * @param Object a <code>LibraryResponse.LibraryResponseObject</code>.
	 */
	public Speaker(LibraryResponse.LibraryResponseObject Object, int MasterVolume) {
		super();
		
		this.computer = false;
		this.relativeVolume = 0;
		this.absoluteVolume = 0;
		this.active = false;
		this.appleTV = false;
		this.videoDevice = false;
		this.currentVideoDevice = false;
		this.id = 0;
		this.name = "";
		this.id = Object.getLong("msma");		
		this.name = Object.getString("minm");
		// An id of zero marks the computer itself, which also makes it a video device below.
		this.computer = (this.id == 0);
		this.relativeVolume = Object.getInt("cmvo");
		// These flags depend only on whether each key is present, not on the value stored under
		// it.
		this.active = Object.containsKey("caia");
		this.appleTV = Object.containsKey("caiv");
		this.videoDevice = Object.containsKey("caiv") || this.computer;
		this.currentVideoDevice = Object.containsKey("caip");
		
		if (this.computer) {
			this.currentVideoDevice = true; // the computer is always treated as the current video device
		}
		this.updateAbsoluteVolume(MasterVolume);
	}
	
	public void updateAbsoluteVolume(int MasterVolume) {
		// Inactive speakers always get zero. Example: relative 50 with master 80 gives 50*80/100 =
		// 40, and integer division truncates, so relative 33 with master 10 gives 3.
		this.absoluteVolume = this.active ? ((this.relativeVolume * MasterVolume) / 100) : 0;
	}
	
	public void updateRelativeVolume(int MasterVolume) {
		// Reverses updateAbsoluteVolume in float, then truncates: absolute 40 with master 80 gives
		// 50, but absolute 3 with master 10 gives 30, not the 33 that produced it.
		this.relativeVolume = this.active ? (int)(((float)this.absoluteVolume / (float)MasterVolume) * 100f) : 0;
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean isComputer() {
		return this.computer;
	}
	
	public int getRelativeVolume() {
		return this.relativeVolume;
	}
	
	/**
	 * Neither volume setter recomputes the other volume.
	 */
	public void setRelativeVolume(int Volume) {
		this.relativeVolume = Volume;
	}
	
	public int getAbsoluteVolume() {
		return this.absoluteVolume;
	}
	
	public void setAbsoluteVolume(int Volume) {
		this.absoluteVolume = Volume;
	}

	public boolean isActive() {
		return this.active;
	}
	
	public void setIsActive(boolean Active) {
		this.active = Active;
	}	
	
	public boolean isAppleTV() {
		return this.appleTV;
	}
	
	public boolean isVideoDevice() {
		return this.videoDevice;
	}
	
	public boolean isCurrentVideoDevice() {
		return this.currentVideoDevice;
	}
	
	public void setIsCurrentVideoDevice(boolean CurrentVideoDevice) {
		this.currentVideoDevice = CurrentVideoDevice;
	}

}
