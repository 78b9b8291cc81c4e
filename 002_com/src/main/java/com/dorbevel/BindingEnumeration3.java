/*
 * Walks an enumeration of key strings and turns each into a Binding of that key and the object
 * stored for it in the owning MapContext2's bindings, read at the moment the element is taken.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class BindingEnumeration3 implements NamingEnumeration
{
	final MapContext2 owner;
	public void close()
	{}
	public Object nextElement()
	{
		String key=(String)enumeration.nextElement();
		return new Binding(key,owner.bindings.get(key));
	}
	Enumeration enumeration;
	BindingEnumeration3(MapContext2 owner,Enumeration enumeration) 
	{
		this.owner=owner;
		this.owner.getClass();
		this.enumeration=enumeration;
	}
	public boolean hasMoreElements()
	{
		return enumeration.hasMoreElements();
	}
	public boolean hasMore()
	throws NamingException
	{return hasMoreElements();}
	public Object next()
	throws NamingException
	{return nextElement();}
}
