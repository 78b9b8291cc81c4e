/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: a subscription expression and the listeners of the notifications that match it.
 */
package org.elvin.je4;

import java.util.Vector;

public class Subscription {

	final String expression;
	final Vector listeners = new Vector();

	public Subscription(String expression, NotificationListener listener) {
		this.expression = expression;
		listeners.add(listener);
	}

	public void addNotificationListener(NotificationListener listener) {
		listeners.add(listener);
	}
}
