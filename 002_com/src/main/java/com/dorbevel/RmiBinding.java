/*
 * Holds a bound value with an integer type. A value that is an ObjectSupplier is swapped for its
 * result by getObject, so toString shows the supplier until then.
 */
package com.dorbevel;

import javax.naming.NamingException;

public class RmiBinding
{
	private int type;
	
	private Object value;

	public boolean isByteArray()
	{
		return value instanceof byte[];
	}
	
	public Object getObject()
		throws NamingException
	{
		// resolve a lazy supplier once and keep its result
		if (value instanceof ObjectSupplier)
			value = ((ObjectSupplier)value).get();
	
		return value;
	}

	public String toString()
	{
		return "[RMI-binding: "+value+"]";
	}

	public RmiBinding(Object value, int type)
	{
		this.value = value;
		this.type  = type;
	}

	public int getType()
	{
		return type;
	}
}
