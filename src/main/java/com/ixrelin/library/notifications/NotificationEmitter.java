/*
 * Process-wide publish/subscribe hub keyed by enum constants. Listeners register per type, and
 * emitting posts one callback per listener of that type to the Handler created when it registered.
 * A foreground activity count, kept by addForegroundActivity and removeForegroundActivity, gates
 * delivery: while it is zero, notifications not flagged for background delivery are queued in
 * order and flushed when the count next rises. One instance lock guards the listener map, the
 * queue and the count. getInstance lazily creates the single instance under a separate static
 * lock.
 */
package com.ixrelin.library.notifications;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"unchecked","rawtypes"})
public class NotificationEmitter {

	private static final String TAG = NotificationEmitter.class.getSimpleName();
	
	private static NotificationEmitter s_instance = null;
	private static Lock s_lock = new ReentrantLock();
	
	// Maps each type to its listeners, each paired with the Handler its callbacks are posted to. A
	// type's entry is dropped once its last listener goes, so present keys never map to an empty
	// map.
	private Map<Enum,Map<INotificationListener,Handler>> notificationListeners = new HashMap<Enum,Map<INotificationListener,Handler>>();
	private Lock lock = new ReentrantLock();
	private List<Notification> pendingNotifications = new ArrayList<Notification>();
	// Any value above zero lets notifications go out immediately instead of being queued.
	private int foregroundActivities = 0;
	
	// Private so the one shared instance comes only from getInstance.
	private NotificationEmitter() {
		
	}
	
	// A listener already registered for a type keeps its existing Handler. new Handler() binds to
	// the calling thread's Looper, so callbacks for types added here run on that thread, which
	// must have a Looper.
	public void addListener(Enum[] interestedTypes, INotificationListener listener) {
		lock.lock();
		
		for (Enum interestedType : interestedTypes) {		
			Map<INotificationListener,Handler> listeners;
			if (notificationListeners.containsKey(interestedType)) {
				listeners = notificationListeners.get(interestedType);
			} else {
				listeners = new HashMap<INotificationListener,Handler>();
				notificationListeners.put(interestedType, listeners);
			}
			
			if (!listeners.containsKey(listener)) {
				Handler handler = new Handler();
				listeners.put(listener, handler);
			}
		}
		
		lock.unlock();
	}
	
	// Types or listeners that are not registered are skipped silently.
	public void removeListener(Enum[] interestedTypes, INotificationListener listener) {
		lock.lock();
		
		for (Enum interestedType : interestedTypes) {
			if (notificationListeners.containsKey(interestedType)) {
				Map<INotificationListener,Handler> listeners = notificationListeners.get(interestedType);
				if (listeners.containsKey(listener)) {
					listeners.remove(listener);
					if (listeners.size() == 0) {
						notificationListeners.remove(interestedType);
					}
				}
			}
		}
		
		lock.unlock();
	}
	
	public void emitNotification(Enum type) {
		emitNotification(type, null);
	}
		
	public void emitNotification(Enum type, boolean emitToBackgroundActivities) {
		emitNotification(type, null, emitToBackgroundActivities);
	}
	
	public void emitNotification(Enum type, Object body) {
		Notification notification = new Notification(type, body);
		emitNotification(notification);
	}
	
	public void emitNotification(Enum type, Object body, boolean emitToBackgroundActivities) {
		Notification notification = new Notification(type, body);
		emitNotification(notification, emitToBackgroundActivities);
	}
	
	// Defaults to foreground-only delivery, so with no foreground activity the notification is
	// queued.
	public void emitNotification(Notification notification) {
		emitNotification(notification, false);		
	}
	
	// Each listener gets its own posted Runnable, so handleNotification runs later on that
	// listener's Handler thread, not inside this call and not under the lock.
	public void emitNotification(Notification notification, boolean emitToBackgroundActivities) {
		final Notification notificationToHandle = notification;
		
		lock.lock();
		
		// Example: with a count of zero and the flag false, the notification is queued. With the
		// flag true it is dispatched at once and is never queued.
		if (foregroundActivities > 0 || emitToBackgroundActivities) {
			Log.d(TAG, "Emitting notification: " + notification.getType().toString());
			// With no listener for the type, the notification is dropped, not queued.
			if (notificationListeners.containsKey(notification.getType())) {
				Map<INotificationListener,Handler> listeners = notificationListeners.get(notification.getType());
				for (Map.Entry<INotificationListener,Handler> listenerEntry : listeners.entrySet()) {
					final INotificationListener listener = listenerEntry.getKey();
					listenerEntry.getValue().post(new Runnable() {
						public void run() {
							listener.handleNotification(notificationToHandle);
						}
					});
				}
			}
		} else {
			Log.d(TAG, "Adding pending notification: " + notification.getType().toString());
			pendingNotifications.add(notification);
		}
		
		lock.unlock();
	}
	
	// The lock is reentrant, so the nested emitNotification calls can take it again. With the
	// count now above zero, queued notifications go out in arrival order, and removing index 0
	// after each one keeps the queue head in step.
	public void addForegroundActivity() {
		lock.lock();
		
		foregroundActivities++;
		
		while (pendingNotifications.size() > 0) {
			emitNotification(pendingNotifications.get(0));
			pendingNotifications.remove(0);
		}
		
		lock.unlock();
	}
	
	public void removeForegroundActivity() {
		lock.lock();
		
		foregroundActivities--;
		
		lock.unlock();
	}
	
	// The static lock keeps two first callers from each building an instance.
	public static NotificationEmitter getInstance() {
		s_lock.lock();
		if (s_instance == null) {
			s_instance = new NotificationEmitter();
		}
		s_lock.unlock();
		return s_instance;
	}
}
