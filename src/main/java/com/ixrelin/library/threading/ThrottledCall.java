/*
 * Rate-limits a Runnable. A call made more than maxTimeBetweenCalls milliseconds after the last
 * run executes at once on the caller's thread. A call inside that window replaces any pending one
 * and is run after maxTimeBetweenCalls by a fresh Timer. The instance monitor, which the timer
 * task also takes, guards all state.
 */
package com.ixrelin.library.threading;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ThrottledCall {
	
	private static final String TAG = ThrottledCall.class.getSimpleName();
	
	private Runnable currentRunner = null;
	private Timer delayedCall = null;
	private long maxTimeBetweenCalls = 10;
	private long lastTimeCalled = 0;
	
	public ThrottledCall(long maxTimeBetweenCalls) {
		this.maxTimeBetweenCalls = maxTimeBetweenCalls;
	}
	
	public void cancelCall() {
		synchronized (this) {
			if (delayedCall != null) {
				delayedCall.cancel();
				delayedCall = null;
			}
		}		
	}
	
	public void runDelayedCall(final Runnable newRunner) {
		synchronized (this) {
			long currentTime = new Date().getTime();
			long timeDiff = currentTime - lastTimeCalled;

			cancelCall();
			currentRunner = newRunner;
			// Example with a 10 ms window and the last run at 1000: a call at 1015 runs now, a
			// call at 1005 is scheduled for about 1015, and a second call at 1008 cancels it and
			// runs its newer runner at about 1018.
			if (timeDiff > maxTimeBetweenCalls) {			
				runCurrentRunner();
			} else {
				delayedCall = new Timer();		
				delayedCall.schedule(
					new TimerTask() {
						public void run() {				
							synchronized(ThrottledCall.this) {
								cancelCall();
								runCurrentRunner();
							}
						}
					}, 
					maxTimeBetweenCalls
				);
			}
		}
	}
	
	private void runCurrentRunner() {		
		lastTimeCalled = new Date().getTime();
		currentRunner.run();
	}
}
