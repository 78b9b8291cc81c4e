/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * a named party of sessions and channels.
 */
package com.sun.media.jsdt;

public interface Client {

	String getName();
}
