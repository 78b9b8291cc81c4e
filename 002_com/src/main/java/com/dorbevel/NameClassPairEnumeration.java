/*
 * Walks an enumeration of binding names from a MapContext2 and pairs each name with the runtime
 * class name of the object bound to it, looked up when the element is taken; the owner must not be
 * null.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class NameClassPairEnumeration implements NamingEnumeration
{
	final MapContext2 owner;
	public void close() 
	{}
	public Object nextElement()
	{
		String name=(String)enumeration.nextElement();
		String clazz=owner.bindings.get(name).getClass().getName();
		return new NameClassPair(name,clazz);
	}
	Enumeration enumeration;
	NameClassPairEnumeration(MapContext2 owner,Enumeration enumeration) 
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
