/*
 * Callback for notifications whose type comes from a single enum class T.
 */
package com.ixrelin.library.notifications;

public interface INotificationListener<T extends Enum> {
	public void handleNotification(Notification<T> notification);
}
