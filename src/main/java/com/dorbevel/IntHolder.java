/*
 * Mutable int box whose public value field callers read and write directly.
 */
package com.dorbevel;

public class IntHolder
{
	public int value;
	
	public IntHolder() {}
}
