/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * an action refused by a manager (not raised by this stand-in, which has no managers).
 */
package com.sun.media.jsdt;

public class PermissionDeniedException extends Exception {
}
