/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * the session server can't be reached.
 */
package com.sun.media.jsdt;

public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}
}
