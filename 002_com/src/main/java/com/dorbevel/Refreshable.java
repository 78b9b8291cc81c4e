/*
 * Callback interface with a single no-argument refresh method.
 */
package com.dorbevel;

public interface Refreshable
{
	public void refresh();
}
