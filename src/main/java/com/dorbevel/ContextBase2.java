/*
 * Base for JNDI contexts that implement the String forms of the Context operations: each Name
 * overload here turns the Name into a string with toString and calls the matching String method.
 * The empty name stands for this context itself, so lookup returns this, while bind, rebind,
 * unbind, rename and createSubcontext reject it with an exception before delegating. The context
 * reports "" as its name in the namespace.
 */
package com.dorbevel;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class ContextBase2
  implements Context
{
  public void bind(Name name, Object obj)
    throws NamingException
  {
    // An empty Name is treated as already bound, since it denotes this context.
    if (name.size() == 0) {
      throw new NameAlreadyBoundException("");
    }
    bind(name.toString(), obj);
  }
  
  public void rebind(Name name, Object obj)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NamingException("Cannot rebind the root");
    }
    rebind(name.toString(), obj);
  }
  
  public void unbind(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NamingException("Cannot unbind the root");
    }
    unbind(name.toString());
  }
  
  public void rename(Name oldName, Name newName)
    throws NamingException
  {
    if (oldName.size() == 0) {
      throw new NamingException("Cannot rename the root");
    }
    if (newName.size() == 0) {
      throw new NamingException("Cannot rename to the root");
    }
    rename(oldName.toString(), newName.toString());
  }
  
  public Context createSubcontext(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NameAlreadyBoundException(name.toString());
    }
    return createSubcontext(name.toString());
  }
  
  public Object lookup(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      return this;
    }
    return lookup(name.toString());
  }
  
  /**
   * Both parser overloads ignore the name and return JndiNameParser.getInstance().
   */
  public NameParser getNameParser(Name name)
  {
    return JndiNameParser.getInstance();
  }
  
  public NameParser getNameParser(String name)
  {
    return JndiNameParser.getInstance();
  }
  
  public String composeName(String name, String prefix)
    throws NamingException
  {
    Name result = composeName(new CompositeName(name), new CompositeName(prefix));
    return result.toString();
  }
  
  public Name composeName(Name name, Name prefix)
    throws NamingException
  {
    // The prefix is cloned so the caller's Name is left untouched; prefix a/b with name c yields
    // a/b/c.
    Name result = (Name)prefix.clone();
    
    result.addAll(name);
    return result;
  }
  
  public String getNameInNamespace()
    throws NamingException
  {
    return "";
  }
  
  public void destroySubcontext(Name name)
    throws NamingException
  {
    // destroySubcontext, list, listBindings and lookupLink pass an empty Name through as its
    // string form with no root check here.
    destroySubcontext(name.toString());
  }
  
  public NamingEnumeration list(Name name)
    throws NamingException
  {
    return list(name.toString());
  }
  
  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
    return listBindings(name.toString());
  }
  
  public Object lookupLink(Name name)
    throws NamingException
  {
    return lookupLink(name.toString());
  }
}
