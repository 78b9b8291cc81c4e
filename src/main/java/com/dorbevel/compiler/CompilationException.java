/*
 * Checked exception signalling a failed compilation, with or without a message.
 */
package com.dorbevel.compiler;

public class CompilationException
extends Exception
{
	public CompilationException()
	{
	}

	public CompilationException(String message)
	{
		super(message);
	}
}
