/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * an unknown session (not raised by this stand-in, which creates sessions on first use).
 */
package com.sun.media.jsdt;

public class NoSuchSessionException extends Exception {
}
