/*
 * Resolvable that returns the int given at construction and ignores the store passed to resolve.
 */
package com.dorbevel;

public class FixedValue
	implements
	Resolvable
{
	private int value;
	
	public FixedValue(int _value)
	{
		value = _value;
	}
	
	public int resolve(
			PropertyStore2 _config)
	{
		return value;
	}
}
