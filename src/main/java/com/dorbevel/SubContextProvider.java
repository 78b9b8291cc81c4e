package com.dorbevel;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A subcontext allocates a new context with the given prefix.
 */
public interface SubContextProvider
{
	/**
	 * Returns a subcontext context.
	 */
	public Context getSubContext(String prefix)
		throws NamingException;
}
