/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * an invalid client (not raised by this stand-in).
 */
package com.sun.media.jsdt;

public class InvalidClientException extends Exception {
}
