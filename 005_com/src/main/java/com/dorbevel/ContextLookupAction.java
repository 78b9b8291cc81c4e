/*
 * A PrivilegedAction that looks up one name in a JNDI Context and returns the bound object.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

import javax.naming.Context;
import javax.naming.NamingException;

class ContextLookupAction implements PrivilegedAction
{
	private Context context;
	private String name;
	
	public ContextLookupAction(Context ctx, String name)
	{
		this.context = ctx;
		this.name = name;
	}
	
	public Object run()
	{	
		try 
		{
			return context.lookup(name);
		} catch (NamingException ex_nam) {
			// Any NamingException becomes null, so callers cannot tell a failed lookup from a name
			// bound to null.
			return null;
		}
	}
}
