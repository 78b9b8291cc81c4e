/*
 * Lists names from a key set as NameClassPair values, taking each class name from the bound
 * object's runtime class at the moment next is called. The JNDI-style and Enumeration-style
 * methods share one iterator.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Set;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class NameClassPairEnumeration
implements NamingEnumeration
{
    final FlatNamingContext context;
    Iterator keys;

    public boolean hasMoreElements()
    {
        return keys.hasNext();
    }

	public boolean hasMore()
	throws NamingException
	{
		return hasMoreElements();
	}

    public Object nextElement()
    {
        String key = (String)keys.next();
		// The binding is read while holding the context's bindings lock, so the class lookup sees
		// a consistent entry.
		synchronized (FlatNamingContext.getBindings(context))
		{
			String clsName = FlatNamingContext.getBindings(context).get(key).getClass().getName();
			return new NameClassPair(key, clsName);
		}
    }

	public Object next()
	throws NamingException
	{
		return nextElement();
	}

    public void close()
    {
    }

    NameClassPairEnumeration(FlatNamingContext context,
							 Set keys)
    {
    	this.context = context;
        // The iterator is taken once here, so later changes to the bindings are not reflected in
        // the names returned.
        this.keys = keys.iterator();
    }
}
