/*
 * Holds a static, publicly shared array of one hundred Integer slots, each null until something
 * assigns it.
 */
package com.norradex.util;

public class ObjectUtils {
    public static final Integer[] integerPool = new Integer[100];
}
