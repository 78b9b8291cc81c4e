/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * the settings shared by all JSDT objects of a process. timeoutPeriod (ms) bounds connecting to a
 * session server; showMessage and showStack make the session server print the errors it meets.
 */
package com.sun.media.jsdt.impl;

public class JSDTObject {

	public static boolean showMessage;

	public static boolean showStack;

	public static long timeoutPeriod = 30000L;
}
