package ants.util;

/**
 * Reports the errors that the ANTS classes catch and go on from.
 */
public class Debug {

	public static void error(Exception e) {
		e.printStackTrace();
	}
}
