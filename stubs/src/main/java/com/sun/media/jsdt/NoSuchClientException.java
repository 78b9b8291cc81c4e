/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * the client has not joined the channel.
 */
package com.sun.media.jsdt;

public class NoSuchClientException extends Exception {

	public NoSuchClientException(String message) {
		super(message);
	}
}
