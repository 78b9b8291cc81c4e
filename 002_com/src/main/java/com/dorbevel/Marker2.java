package com.dorbevel;

/**
 * Marker interface.
 */
public interface Marker2 {}
