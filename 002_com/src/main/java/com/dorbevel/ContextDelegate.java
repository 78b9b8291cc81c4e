/*
 * Implements the JNDI Context interface by forwarding every operation, unchanged, to another
 * Context supplied at construction. Each method reaches that target through getDelegate rather
 * than the field, so a subclass can override getDelegate to pick or create the target per call.
 * Any NamingException from either passes straight to the caller. It adds no state or behaviour of
 * its own beyond holding the target.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public
class ContextDelegate
  implements Context
{

  public void destroySubcontext(Name name)
    throws NamingException
  {
    getDelegate().destroySubcontext(name);
  }

  public NameParser getNameParser(String name)
    throws NamingException
  {
    return getDelegate().getNameParser(name);
  }

  public NameParser getNameParser(Name name)
    throws NamingException
  {
    return getDelegate().getNameParser(name);
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    return getDelegate().listBindings(name);
  }

  /**
   * Closes the wrapped context itself, not just this wrapper.
   */
  public void close()
    throws NamingException
  {
    getDelegate().close();
  }

  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
    return getDelegate().listBindings(name);
  }

  public void rename(String oldName, String newName)
    throws NamingException
  {
    getDelegate().rename(oldName, newName);
  }

  public void rename(Name oldName, Name newName)
    throws NamingException
  {
    getDelegate().rename(oldName, newName);
  }

  /**
   * Every call passes through this one point; the base version just returns the stored context and
   * never throws, though overrides may.
   */
  protected Context getDelegate()
    throws NamingException
  {
    return delegate;
  }

  public Hashtable getEnvironment()
    throws NamingException
  {
    return getDelegate().getEnvironment();
  }

  public Object removeFromEnvironment(String propName)
    throws NamingException
  {
    return getDelegate().removeFromEnvironment(propName);
  }

  public void unbind(String name)
    throws NamingException
  {
    getDelegate().unbind(name);
  }

  public void unbind(Name name)
    throws NamingException
  {
    getDelegate().unbind(name);
  }

  /**
   * A null argument is accepted here; each forwarding call then fails with a NullPointerException
   * unless getDelegate is overridden.
   */
  public ContextDelegate(Context delegate)
  {
    this.delegate = delegate;
  }

  public void bind(String name, Object obj)
    throws NamingException
  {
    getDelegate().bind(name, obj);
  }

  public void bind(Name name, Object obj)
    throws NamingException
  {
    getDelegate().bind(name, obj);
  }

  public void rebind(String name, Object obj)
    throws NamingException
  {
    getDelegate().rebind(name, obj);
  }

  public void rebind(Name name, Object obj)
    throws NamingException
  {
    getDelegate().rebind(name, obj);
  }

  public String getNameInNamespace()
    throws NamingException
  {
    return getDelegate().getNameInNamespace();
  }

  public NamingEnumeration list(String name)
    throws NamingException
  {
    return getDelegate().list(name);
  }

  public NamingEnumeration list(Name name)
    throws NamingException
  {
    return getDelegate().list(name);
  }

  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
  {
    return getDelegate().addToEnvironment(propName, propVal);
  }

  public Context createSubcontext(String name)
    throws NamingException
  {
    return getDelegate().createSubcontext(name);
  }

  public Context createSubcontext(Name name)
    throws NamingException
  {
    return getDelegate().createSubcontext(name);
  }

  /**
   * Arguments pass in the same order, so how names combine is decided entirely by the wrapped
   * context.
   */
  public String composeName(String name, String prefix)
    throws NamingException
  {
    return getDelegate().composeName(name, prefix);
  }

  public Name composeName(Name name, Name prefix)
    throws NamingException
  {
    return getDelegate().composeName(name, prefix);
  }

  public Object lookup(String name)
    throws NamingException
  {
    return getDelegate().lookup(name);
  }

  public Object lookup(Name name)
    throws NamingException
  {
    return getDelegate().lookup(name);
  }

  public Object lookupLink(String name)
    throws NamingException
  {
    return getDelegate().lookupLink(name);
  }

  public Object lookupLink(Name name)
    throws NamingException
  {
    return getDelegate().lookupLink(name);
  }

  public void destroySubcontext(String name)
    throws NamingException
  {
    getDelegate().destroySubcontext(name);
  }

  /**
   * Set once in the constructor and never reassigned.
   */
  private Context delegate;


}
