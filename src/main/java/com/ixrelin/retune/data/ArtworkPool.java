/*
 * Throttles artwork downloads and caps how many library objects keep artwork in memory. At most
 * three GetArtwork tasks run at once on the shared AsyncTask thread pool, and up to forty more
 * wait in a FIFO queue. Each finished task frees a slot for the next queued one. Objects whose
 * artwork has loaded are kept in least-recently-used order, and once there are more than five
 * hundred, the oldest has its artwork cleared. Every method locks on the pool itself.
 */
package com.ixrelin.retune.data;

import android.os.AsyncTask;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class ArtworkPool {
	
	private Queue<LibraryNamedWithArtworkObject.GetArtwork> _queueTasks = new LinkedList<>();
	private Set<LibraryNamedWithArtworkObject.GetArtwork> _runningTasks = new HashSet<>(maxItemsInSet);
	private Queue<LibraryNamedWithArtworkObject> _items = new LinkedList<>();
	
	private static final int maxItemsInQueue = 40;
	private static final int maxItemsInSet = 3;
	private static final int maxItemsToHaveArtwork = 500;
	
	public void clearArtworkCache() {
		synchronized(this) {
			for(LibraryNamedWithArtworkObject obj : _items)
				obj.clearArtwork();
			
			_items.clear();
		}
	}
	
	public void startGetArtwork(LibraryNamedWithArtworkObject.GetArtwork artworkTask) {
		synchronized(this) {
			if(_runningTasks.size() >= maxItemsInSet) {
				// With three running and forty queued, a new task cancels and drops the oldest
				// waiting one, so the queue stays at forty.
				if(_queueTasks.size() >= maxItemsInQueue) {
					LibraryNamedWithArtworkObject.GetArtwork removeMe = _queueTasks.poll();
					removeMe.cancelRequest();
					_queueTasks.add(artworkTask);
				} else
					_queueTasks.add(artworkTask);
			} else {
				_runningTasks.add(artworkTask);
				artworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	public void markArtworkUsed(LibraryNamedWithArtworkObject obj) {
		synchronized(this) {
			if(_items.remove(obj))
				_items.add(obj);
		}
	}
	
	/**
	 * Every started task must be reported here, because this is the only place a running slot is
	 * released.
	 */
	public void getArtworkFinished(LibraryNamedWithArtworkObject.GetArtwork artworkTask) {
		synchronized(this) {
			_runningTasks.remove(artworkTask);
			
			_items.add(artworkTask.getLibraryObject());
			
			// if we have too many items, drop the artwork of the oldest one
			if(_items.size() > maxItemsToHaveArtwork) {
				LibraryNamedWithArtworkObject removeMe = _items.remove();
				removeMe.clearArtwork();
			}
			
			if(_queueTasks.size() > 0) {
				LibraryNamedWithArtworkObject.GetArtwork runMe = _queueTasks.poll();
				_runningTasks.add(runMe);
				runMe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
