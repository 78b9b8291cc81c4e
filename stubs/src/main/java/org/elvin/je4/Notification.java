/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: a notification is a table of attribute names to values (strings, numbers, bytes).
 */
package org.elvin.je4;

import java.util.Hashtable;

public class Notification extends Hashtable {

	public Notification() {
	}
}
