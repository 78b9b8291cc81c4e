/*
 * Exposes one region of another Context as its own context: every String operation prepends the
 * prefix, which always ends in '/', and forwards the call to the wrapped context, while the
 * inherited Name overloads reach these methods through their string form. For prefix "app",
 * lookup("db") asks the wrapped context for "app/db". Environment changes are ignored, close does
 * nothing, and nested providers are reached through getSubContext.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class SubContext extends AbstractContext implements SubContextProvider
{
	protected Context context;
	protected String prefix;
	private String lastLookupName;
	private String lastLookupPath;

	public void rename(String oldName,String newName)
	throws NamingException
	{
		context.rename(prefix.concat(oldName),prefix.concat(newName));
	}
	public synchronized void destroySubcontext(String name)
	throws NamingException
	{
		context.destroySubcontext(prefix.concat(name));
	}
	public NamingEnumeration listBindings(String name)
	throws NamingException
	{
		return context.listBindings(prefix.concat(name));
	}
	public void close()
	{
	}
	public Object removeFromEnvironment(String prop)
	throws NamingException
	{
		return null;
	}
	public void unbind(String name)
	throws NamingException
	{
		context.unbind(prefix.concat(name));
	}
	public Hashtable getEnvironment()
	throws NamingException
	{
		return context.getEnvironment();
	}
	public String toString()
	{
		return new StringBuffer().append(context).
			append("/").
			append(prefix.substring(0,prefix.length()-1)).toString();
	}
	public SubContext(Context context, String prefix2)
	{
		this.context=context;
		// The trailing slash is added once here so that each operation can simply concatenate.
		if (!prefix2.endsWith("/"))
			prefix2=prefix2.concat("/");
		this.prefix=prefix2;
	}
	public void rebind(String name, Object o)
	throws NamingException
	{
		context.rebind(prefix.concat(name),o);
	}
	public void bind(String name, Object o)
	throws NamingException
	{
		context.bind(prefix.concat(name),o);
	}
	public String getNameInNamespace()
	{
		return toString();
	}
	public NamingEnumeration list(String name)
	throws NamingException
	{
		// Listing the empty name lists the prefix itself, without its trailing slash.
		if (name.equals(""))
			return context.list(prefix.substring(0,prefix.length()-1));
		return context.list(prefix.concat(name));
	}
	public Object addToEnvironment(String a,Object b)
	throws NamingException
	{
		return null;
	}
	public String getPrefix()
	{
		return prefix.substring(0,prefix.length()-1);
	}
	public synchronized Context createSubcontext(String name)
	throws NamingException
	{
		return context.createSubcontext(prefix.concat(name));
	}
	public Object lookup(String name)
	throws NamingException
	{
		String newName;
		synchronized(this)
		{
			// The cache works by identity: only the same String instance reuses the stored path,
			// and an equal but distinct string rebuilds it; the wrapped lookup itself runs outside
			// the lock.
			if (name==lastLookupName)
				newName=lastLookupPath;
			else
			{
				lastLookupName=name;
				lastLookupPath=(newName=prefix.concat(name));
			}
		}
		return context.lookup(newName);
	}
	public synchronized Object lookupLink(String name)
	throws NamingException
	{
		return context.lookupLink(prefix.concat(name));
	}
	public Context getContext()
	{
		return context;
	}
	public Context getSubContext(String name)
	throws NamingException
	{
		// Returns null when the wrapped context cannot provide subcontexts.
		if (context instanceof SubContextProvider)
		{ return ((SubContextProvider)context).getSubContext(prefix.concat(name)); }
		return null;
	}
}
