/*
 * Abstract JNDI Context that leaves subclasses to implement the Name-based operations, environment
 * handling and close. A few members are not plain delegations. getNameInNamespace is fixed here.
 * getNameParser(String) returns FlatNameParser's default parser. composeName is implemented in
 * this class.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;

// Base class for naming contexts: the String variants delegate to their
// Name counterparts.

public abstract class BaseNamingContext implements Context {

  public javax.naming.NamingEnumeration listBindings(String string) throws javax.naming.NamingException {
    // The CompositeName constructor throws InvalidNameException, a NamingException, for a
    // malformed string, so such parse errors surface before the subclass is called; the other
    // String forms work the same way.
    return listBindings(new CompositeName(string));
  }
  
  public abstract void close() throws javax.naming.NamingException;
  
  public abstract javax.naming.NamingEnumeration listBindings(Name name) throws javax.naming.NamingException;
  
  public void rename(String string1, String string2) throws javax.naming.NamingException {
    rename(new CompositeName(string1), new CompositeName(string2));
  }
  
  public abstract void rename(Name name1, Name name2) throws javax.naming.NamingException;
  
  public abstract Hashtable getEnvironment() throws javax.naming.NamingException;
  
  public abstract Object removeFromEnvironment(String string) throws javax.naming.NamingException;
  
  public void unbind(String string) throws javax.naming.NamingException {
    unbind(new CompositeName(string));
  }
  
  public abstract void unbind(Name name) throws javax.naming.NamingException;
  
  public void bind(String string, Object object) throws javax.naming.NamingException {
    bind(new CompositeName(string), object);
  }
  
  public abstract void bind(Name name, Object object) throws javax.naming.NamingException;
  
  public void rebind(String string, Object object) throws javax.naming.NamingException {
    rebind(new CompositeName(string), object);
  }
  
  public abstract void rebind(Name name, Object object) throws javax.naming.NamingException;
  
  public String getNameInNamespace() throws javax.naming.NamingException {
    return "";
  }

  public abstract javax.naming.NameParser getNameParser(Name name) throws javax.naming.NamingException;

  public javax.naming.NameParser getNameParser(String name) {
    // The name argument is ignored and the abstract Name overload is not consulted, so the two
    // getNameParser forms can return different parsers.
    return FlatNameParser.getDefaultParser();
  }

  public javax.naming.NamingEnumeration list(String string) throws javax.naming.NamingException {
    return list(new CompositeName(string));
  }
  
  public abstract javax.naming.NamingEnumeration list(Name name) throws javax.naming.NamingException;
  
  public abstract Object addToEnvironment(String string, Object object) throws javax.naming.NamingException;
  
  public javax.naming.Context createSubcontext(String string) throws javax.naming.NamingException {
    return createSubcontext(new CompositeName(string));
  }
  
  public abstract javax.naming.Context createSubcontext(Name name) throws javax.naming.NamingException;
  
  public String composeName(String string1, String string2) throws javax.naming.NamingException {
    // Both strings are parsed as composite names, composed through the Name overload, and turned
    // back into a string.
    return composeName(new CompositeName(string1), new CompositeName(string2)).toString();
  }

  public Name composeName(Name name1, Name name2) throws javax.naming.NamingException {
    // name2 is the prefix and name1 is appended to a clone of it, so the caller's prefix is left
    // unchanged. Example: name1 "b" and name2 "a" give a clone "a", then "a/b" once "b" is added.
    Name result = (Name)name2.clone();
    result.addAll(name1);
    return result;
  }
  
  public Object lookup(String string) throws javax.naming.NamingException {
    return lookup(new CompositeName(string));
  }
  
  public abstract Object lookup(Name name) throws javax.naming.NamingException;
  
  public Object lookupLink(String string) throws javax.naming.NamingException {
    return lookupLink(new CompositeName(string));
  }
  
  public abstract Object lookupLink(Name name) throws javax.naming.NamingException;
  
  public void destroySubcontext(String string) throws javax.naming.NamingException {
    destroySubcontext(new CompositeName(string));
  }

  public abstract void destroySubcontext(Name name) throws javax.naming.NamingException;

}
