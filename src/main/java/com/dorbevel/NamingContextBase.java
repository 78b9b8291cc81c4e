/*
 * Partial JNDI Context whose string-name methods each wrap the string in a CompositeName and
 * delegate to the Name-based overload that concrete subclasses implement. It also supplies name
 * composition, a fixed name parser and an empty full name, so subclasses need not implement the
 * string forms.
 */
package com.dorbevel;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class NamingContextBase
  implements Context
{
  public void bind(String name, Object obj)
    throws NamingException
  {
    bind(new CompositeName(name), obj);
  }

  public void rebind(String name, Object obj)
    throws NamingException
  {
    rebind(new CompositeName(name), obj);
  }

  public void unbind(String name)
    throws NamingException
  {
    unbind(new CompositeName(name));
  }

  public void rename(String oldName, String newName)
    throws NamingException
  {
    rename(new CompositeName(oldName), new CompositeName(newName));
  }

  public Context createSubcontext(String name)
    throws NamingException
  {
    return createSubcontext(new CompositeName(name));
  }

  public Object lookup(String name)
    throws NamingException
  {
    return lookup(new CompositeName(name));
  }

  public NameParser getNameParser(String name)
  {
    // Returns the same shared parser whatever name is given.
    return JndiNameParser.getInstance();
  }

  public String composeName(String name, String prefix)
    throws NamingException
  {
    return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
  }

  public Name composeName(Name name, Name prefix)
    throws NamingException
  {
    // The prefix is cloned so the caller's Name is not modified; e.g. prefix a/b and name c give
    // a/b/c.
    Name result = (Name)prefix.clone();
    result.addAll(name);
    return result;
  }

  public String getNameInNamespace()
    throws NamingException
  {
    // An empty string, as JNDI uses for a root context.
    return "";
  }

  public void destroySubcontext(String name)
    throws NamingException
  {
    destroySubcontext(new CompositeName(name));
  }

  public NamingEnumeration list(String name)
    throws NamingException
  {
    return list(new CompositeName(name));
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    return listBindings(new CompositeName(name));
  }

  public Object lookupLink(String name)
    throws NamingException
  {
    return lookupLink(new CompositeName(name));
  }
}
