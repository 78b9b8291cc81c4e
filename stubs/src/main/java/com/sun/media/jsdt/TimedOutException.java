/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * the session server did not answer in time.
 */
package com.sun.media.jsdt;

public class TimedOutException extends Exception {

	public TimedOutException(String message) {
		super(message);
	}
}
