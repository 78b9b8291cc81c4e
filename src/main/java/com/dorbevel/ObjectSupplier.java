/*
 * Supplies an object on each call to get, which may fail with a NamingException.
 */
package com.dorbevel;

import javax.naming.NamingException;

public interface ObjectSupplier
{
	public Object get()
	throws NamingException;
}
