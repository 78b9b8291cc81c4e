package com.norradex.util;

/**
 * Final fixes only the array reference; any code may replace its slots.
 */
public class ObjectUtils {

	// Shared array of 100 Integer slots, all null until assigned.
	static public final Integer _an[] = new Integer[100];

}
