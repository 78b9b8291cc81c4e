/*
 * Implements an in-memory JNDI naming context whose bindings live in a synchronized HashMap keyed
 * by the first component of a name. Each operation handles a single-component name locally and
 * passes a longer name, via getSuffix(1), to the Context bound under its first component. Nested
 * contexts therefore form a tree that is resolved one level per call. The environment methods
 * store nothing, close does nothing, and only bind calls the onBindingChanged hook.
 */
package com.dorbevel;

import com.dorbevel.naming.memory.EntrySetNamingEnumeration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

public class MapContext extends BaseNamingContext
{
	protected Map bindings;

	/**
	 * An empty name returns this context. Absence is tested by get() returning null, so a
	 * component rebound to null is reported as not found. Example: with {a: ctx}, lookup of a/b
	 * returns ctx.lookup(b).
	 */
	public Object lookup(Name name) throws NamingException
	{
		if (name.size() == 0)
			return this;
		String nameComponent = (String) name.get(0);
		Object obj = bindings.get(nameComponent);
		if (obj == null)
			throw new NameNotFoundException(name.toString());
		if (name.size() > 1)
		{
			if (!(obj instanceof Context))
				throw new NotContextException(nameComponent);
			Context subContext = (Context) obj;
			return subContext.lookup(name.getSuffix(1));
		} else
		{
			return obj;
		}
	}

	/**
	 * The hook fires after delegated binds too, so this context is notified when a deeper context
	 * gains a binding; it does not fire when the bind throws.
	 */
	public void bind(Name name, Object obj) throws NamingException
	{
		if (name.size() == 0)
			throw new NameAlreadyBoundException(name.toString());
		String nameComponent = (String) name.get(0);
		Object subObj = bindings.get(nameComponent);
		if (name.size() > 1)
		{
			if (!(subObj instanceof Context))
				if (subObj == null)
					throw new NameNotFoundException(name.toString());
				else
					throw new NotContextException(nameComponent);
			Context subContext = (Context) subObj;
			subContext.bind(name.getSuffix(1), obj);
		} else if (subObj != null)
			throw new NameAlreadyBoundException(name.toString());
		else
			bindings.put(nameComponent, obj);
		onBindingChanged();
	}

	public void clearBindings()
	{
		bindings.clear();
	}

	/**
	 * Empty hook for subclasses, called only from bind (including the bind inside rename), never
	 * from rebind, unbind or createSubcontext.
	 */
	public void onBindingChanged()
	{
	}

	/**
	 * Replaces any existing entry at the last component without checking it, but every
	 * intermediate component must already be bound to a Context.
	 */
	public void rebind(Name name, Object obj) throws NamingException
	{
		if (name.size() == 0)
			throw new NameAlreadyBoundException(name.toString());
		if (name.size() <= 1)
		{
			bindings.put(name.get(0), obj);
		} else
		{
			Object subObj = bindings.get(name.get(0));
			if (!(subObj instanceof Context))
				if (subObj == null)
					throw new NameNotFoundException(name.toString());
				else
					throw new NotContextException((String) name.get(0));
			Context subContext = (Context) subObj;
			subContext.rebind(name.getSuffix(1), obj);
		}
	}

	/**
	 * Removing a key that is missing, or that is bound to null, throws NameNotFoundException.
	 */
	public void unbind(Name name) throws NamingException
	{
		if (name.size() <= 1)
		{
			if (bindings.remove(name.get(0)) == null)
				throw new NameNotFoundException(name.toString());
		} else
		{
			Object obj = bindings.get(name.get(0));
			if (!(obj instanceof Context))
				if (obj == null)
					throw new NameNotFoundException(name.toString());
				else
					throw new NotContextException((String) name.get(0));
			Context subContext = (Context) obj;
			subContext.unbind(name.getSuffix(1));
		}
	}

	/**
	 * Not atomic: if bind throws, for example because newName is already taken, the old binding
	 * stays in place.
	 */
	public void rename(Name oldName, Name newName) throws NamingException
	{
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	/**
	 * An empty name enumerates this context's own entries; list and listBindings differ only in
	 * the final flag they pass to EntrySetNamingEnumeration.
	 */
	public NamingEnumeration list(Name name) throws NamingException
	{
		if (name.size() == 0)
			return new EntrySetNamingEnumeration(bindings.entrySet(), this,
					false);
		String nameComponent = (String) name.get(0);
		Object obj = bindings.get(nameComponent);
		if (obj == null)
			throw new NameNotFoundException(name.toString());
		if (!(obj instanceof Context))
		{
			throw new NotContextException(nameComponent);
		} else
		{
			Context subContext = (Context) obj;
			return subContext.list(name.getSuffix(1));
		}
	}

	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		if (name.size() == 0)
			return new EntrySetNamingEnumeration(bindings.entrySet(), this,
					true);
		String nameComponent = (String) name.get(0);
		Object obj = bindings.get(nameComponent);
		if (obj == null)
			throw new NameNotFoundException(name.toString());
		if (!(obj instanceof Context))
		{
			throw new NotContextException(nameComponent);
		} else
		{
			Context subContext = (Context) obj;
			return subContext.listBindings(name.getSuffix(1));
		}
	}

	/**
	 * Only a Context can be destroyed. A single-component name just removes the entry, without
	 * closing or emptying the removed context.
	 */
	public void destroySubcontext(Name name) throws NamingException
	{
		if (name.size() == 0)
		{
			throw new NamingException("Cannot destroy myself");
		} else
		{
			String nameComponent = (String) name.get(0);
			Object obj = bindings.get(nameComponent);
			if (obj == null)
				throw new NameNotFoundException(name.toString());
			if (!(obj instanceof Context))
			{
				throw new NotContextException(nameComponent);
			} else
			{
				Context subContext = (Context) obj;
				if (name.size() == 1)
					bindings.remove(nameComponent);
				else
					subContext.destroySubcontext(name.getSuffix(1));
				return;
			}
		}
	}

	/**
	 * A single-component name always creates a plain MapContext, whatever subclass this context
	 * is.
	 */
	public Context createSubcontext(Name name) throws NamingException
	{
		if (name.size() == 0)
		{
			throw new NamingException("Cannot create myself");
		} else
		{
			String nameComponent = (String) name.get(0);
			Object obj = bindings.get(nameComponent);
			if (name.size() == 1)
			{
				if (obj != null)
				{
					throw new NameAlreadyBoundException(name.toString());
				} else
				{
					Context subContext = new MapContext();
					bindings.put(nameComponent, subContext);
					return subContext;
				}
			} else
			{
				if (obj == null)
					throw new NameNotFoundException(nameComponent);
				if (!(obj instanceof Context))
					throw new NotContextException(nameComponent);
				Context subContext = (Context) obj;
				return subContext.createSubcontext(name.getSuffix(1));
			}
		}
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		return CompositeNameParser.getInstance();
	}

	public Object lookupLink(Name name) throws NamingException
	{
		throw new OperationNotSupportedException();
	}

	public Object addToEnvironment(String s, Object o)
	{
		return null;
	}

	public Object removeFromEnvironment(String s)
	{
		return null;
	}

	public void close()
	{
	}

	/**
	 * Returns a new empty table on each call, in line with addToEnvironment and
	 * removeFromEnvironment, which keep nothing.
	 */
	public Hashtable getEnvironment()
	{
		return new Hashtable();
	}

	/**
	 * Bindings start empty; Collections.synchronizedMap makes each single map call synchronized.
	 */
	public MapContext()
	{
		bindings = Collections.synchronizedMap(new HashMap());
	}

	public String toString()
	{
		return "[MapContext: " + bindings + "]";
	}
}
