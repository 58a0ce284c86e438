/*
 * Holds an enum type and an untyped body that may be null. NotificationEmitter routes on the type,
 * and the class has no setters.
 */
package com.ixrelin.library.notifications;

public class Notification<T extends Enum> {

	private T type;
	private Object body;
	
	public Notification(T type, Object body) {
		this.type = type;
		this.body = body;		
	}
	
	public T getType() {
		return type;
	}
	
	public Object getBody() {
		return body;
	}
}
