/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * an unknown channel (not raised by this stand-in, which creates channels on first use).
 */
package com.sun.media.jsdt;

public class NoSuchChannelException extends Exception {
}
