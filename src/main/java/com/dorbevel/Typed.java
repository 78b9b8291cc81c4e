package com.dorbevel;

/**
 * Returns the type name of a tree node.
 */
public interface Typed {
	public String getType();
}
