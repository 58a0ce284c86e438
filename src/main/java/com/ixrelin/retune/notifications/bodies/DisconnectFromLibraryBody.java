/*
 * Holds three flags that describe how a disconnect from a library should go. Each flag starts as
 * true, and there are no setters, so the values are fixed once the body is built.
 */
package com.ixrelin.retune.notifications.bodies;

public class DisconnectFromLibraryBody  {
	private boolean closeService = true;
	private boolean closeLockscreenControl = true;
	/**
	 * Only the three-argument constructor can change this flag, so the two-argument form always
	 * leaves it true.
	 */
	private boolean serviceShouldHandle = true;
	
	public DisconnectFromLibraryBody(boolean aCloseService, boolean aCloseLockscreenControl) {
		closeService = aCloseService;
		closeLockscreenControl = aCloseLockscreenControl;
	}
	
	public DisconnectFromLibraryBody(boolean aCloseService, boolean aCloseLockscreenControl,
			boolean aServiceShouldHandle) {
		closeService = aCloseService;
		closeLockscreenControl = aCloseLockscreenControl;
		serviceShouldHandle = aServiceShouldHandle;
	}
	
	public boolean getCloseService() {
		return closeService;
	}
	
	public boolean getServiceShouldHandle() {
		return serviceShouldHandle;
	}
	
	public boolean getCloseLockscreenControl() {
		return closeLockscreenControl;
	}
}
