/*
 * Implements the javax.naming Context overloads that take a Name by turning the Name into its
 * string form and calling the matching abstract String method, so a subclass only supplies the
 * String versions, close and the environment methods. Before forwarding, most Name overloads check
 * for an empty name, which stands for this context itself: rename, unbind and rebind reject it,
 * bind and createSubcontext report it as already bound, and lookup answers with this object. Name
 * parsing always uses the shared flat parser.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class AbstractContext implements Context
{
	public void destroySubcontext(Name name)
	throws NamingException
	{
		destroySubcontext(name.toString());
	}
	/**
	 * Both overloads ignore the argument and return the one shared flat parser.
	 */
	public NameParser getNameParser(String name)
	{
		return FlatNameParser.getDefaultParser();
	}
	public NameParser getNameParser(Name name)
	{
		return FlatNameParser.getDefaultParser();
	}

	public abstract NamingEnumeration listBindings(String name)
	throws NamingException;
	public abstract void close ()
	throws NamingException;

	public NamingEnumeration listBindings(Name name)
	throws NamingException
	{
		return listBindings(name.toString());
	}
	public abstract void rename(String oldName,String newName)
	throws NamingException;
	public void rename(Name oldName, Name newName)
	throws NamingException
	{
		// Either side empty means the root, and both cases are rejected before the String rename
		// sees them.
		if (oldName.size()==0)
			throw new NamingException("Cannot rename the root");
		if (newName.size()==0)
			throw new NamingException("Cannot rename to the root");
		rename(oldName.toString(),newName.toString());
	}
	public abstract Hashtable getEnvironment()
	throws NamingException;
	public abstract Object removeFromEnvironment(String prop)
	throws NamingException;

	public abstract void unbind(String name) throws NamingException;
	public void unbind(Name name)
	throws NamingException
	{
		if (name.size()==0)
			throw new NamingException("Cannot unbind the root");
		unbind(name.toString());
	}

	public abstract void bind(String name, Object o) throws NamingException;
	public void bind(Name name, Object o)
	throws NamingException
	{
		// The root always exists, so binding to it is reported as an already bound name.
		if (name.size()==0)
			throw new NameAlreadyBoundException("");
		bind(name.toString(),o);
	}

	public abstract void rebind(String name, Object o) throws NamingException;
	public void rebind(Name name, Object o)
	throws NamingException
	{
		if (name.size()==0)
			throw new NamingException("Cannot rebind the root");
		rebind(name.toString(),o);
	}
	/**
	 * This context presents itself as the root of its namespace unless a subclass overrides this.
	 */
	public String getNameInNamespace() throws NamingException
	{
		return "";
	}
	public abstract NamingEnumeration list(String name)
	throws NamingException;
	public NamingEnumeration list(Name name)
	throws NamingException
	{
		return list(name.toString());
	}
	public abstract Object addToEnvironment(String a,Object b)
	throws NamingException;

	public abstract Context createSubcontext(String name)
	throws NamingException;
	public Context createSubcontext(Name name)
	throws NamingException
	{
		if (name.size()==0)
			throw new NameAlreadyBoundException(name.toString());
		return createSubcontext(name.toString());
	}
	public String composeName(String name,String prefix)
	throws NamingException
	{
		return composeName(new CompositeName(name),new CompositeName(prefix)).
				toString();
	}
	public Name composeName(Name name,Name prefix)
	throws NamingException
	{
		// The prefix is cloned so the caller's Name is left unchanged; for composite names, prefix
		// "a" and name "b" give "a/b".
		Name result=(Name)prefix.clone();
		result.addAll(name);
		return result;
	}

	public abstract Object lookup(String name)
	throws NamingException;
	public Object lookup(Name name)
	throws NamingException
	{
		// An empty name resolves to this context itself and never reaches the String lookup.
		if (name.size()==0)
			return this;
		return lookup(name.toString());
	}
	public abstract Object lookupLink(String name)
	throws NamingException;
	public Object lookupLink(Name name)
	throws NamingException
	{
		return lookupLink(name.toString());
	}
	public abstract void destroySubcontext(String name)
	throws NamingException;
}
