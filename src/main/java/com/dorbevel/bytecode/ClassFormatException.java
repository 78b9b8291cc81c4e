/*
 * Checked exception carrying a message about a malformed class format.
 */
package com.dorbevel.bytecode;

public class ClassFormatException
	extends Exception
{
	public ClassFormatException(String s)
	{
		super(s);
	}
}
