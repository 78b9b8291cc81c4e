/*
 * Declares a single release method for objects that can be released.
 */
package com.dorbevel;

public interface Releasable
{
	void release();
}
