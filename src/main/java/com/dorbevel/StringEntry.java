/*
 * Map entry holding a String key and a String value; setValue casts the new value to String and
 * returns that new value rather than the old one.
 */
package com.dorbevel;

import java.util.Map;

public class StringEntry implements Map.Entry
{
	private String key;
	private String value;

	public Object getValue()
	{
		return value;
	}
	public Object setValue(Object newValue)
	{
		value=(String)newValue;
		return value;
	}
	public StringEntry(String key, String value)
	{
		this.key=key;
		this.value=value;
	}
	public Object getKey()
	{
		return key;
	}
}
