/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: what a subscription hands each matching notification to.
 */
package org.elvin.je4;

public interface NotificationListener {

	void notificationReceived(Notification notification);
}
