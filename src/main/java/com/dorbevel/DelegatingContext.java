/*
 * Implements every JNDI Context operation by forwarding it to another Context with the same
 * arguments and return value. Each forwarding method fetches its target through getDelegate rather
 * than reading the field. A subclass that overrides getDelegate therefore redirects all operations
 * at once, and a subclass that overrides only some operations, such as lookup, keeps the rest
 * forwarded. No state besides the delegate reference is kept, and nothing is cached or translated
 * on the way through.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DelegatingContext
  implements Context
{
  /**
   * Set once by the constructor and never replaced here. If it is null, every operation fails with
   * a NullPointerException when getDelegate's result is used.
   */
  private Context delegate;

  /** @inheritDoc */
  public void bind( Name name, Object obj )
    throws NamingException
  {
    // Name-based and String-based overloads are forwarded separately, so a subclass that
    // intercepts one form must override both to cover every caller.
    getDelegate().bind(name, obj);
  }

  /** @inheritDoc */
  public void rebind( Name name, Object obj )
    throws NamingException
  {
    getDelegate().rebind(name, obj);
  }

  /** @inheritDoc */
  public void unbind( Name name )
    throws NamingException
  {
    getDelegate().unbind(name);
  }

  /** @inheritDoc */
  public void rename( Name oldName, Name newName )
    throws NamingException
  {
    getDelegate().rename(oldName, newName);
  }

  /** @inheritDoc */
  public Context createSubcontext( Name name )
    throws NamingException
  {
    // The returned subcontext is the delegate's own object, not wrapped in a DelegatingContext, so
    // later calls on it go straight to that object and skip any subclass behaviour.
    return getDelegate().createSubcontext(name);
  }

  /** @inheritDoc */
  public Object lookup( Name name )
    throws NamingException
  {
    // Found objects, including nested contexts, also come back unwrapped.
    return getDelegate().lookup(name);
  }

  /** @inheritDoc */
  public NameParser getNameParser( Name name )
    throws NamingException
  {
    return getDelegate().getNameParser(name);
  }

  /** @inheritDoc */
  public NameParser getNameParser( String name )
    throws NamingException
  {
    return getDelegate().getNameParser(name);
  }

  /** @inheritDoc */
  public String composeName( String name, String prefix )
    throws NamingException
  {
    return getDelegate().composeName(name, prefix);
  }

  /** @inheritDoc */
  public Name composeName( Name name, Name prefix )
    throws NamingException
  {
    return getDelegate().composeName(name, prefix);
  }

  /** @inheritDoc */
  public String getNameInNamespace()
    throws NamingException
  {
    return getDelegate().getNameInNamespace();
  }

  /** @inheritDoc */
  public void destroySubcontext( Name name )
    throws NamingException
  {
    getDelegate().destroySubcontext(name);
  }

  /** @inheritDoc */
  public NamingEnumeration list( Name name )
    throws NamingException
  {
    return getDelegate().list(name);
  }

  /** @inheritDoc */
  public NamingEnumeration listBindings( Name name )
    throws NamingException
  {
    return getDelegate().listBindings(name);
  }

  /** @inheritDoc */
  public NamingEnumeration listBindings( String name )
    throws NamingException
  {
    return getDelegate().listBindings(name);
  }

  /** @inheritDoc */
  public Object lookupLink( Name name )
    throws NamingException
  {
    return getDelegate().lookupLink(name);
  }

  /** @inheritDoc */
  public void bind( String name, Object obj )
    throws NamingException
  {
    getDelegate().bind(name, obj);
  }

  /** @inheritDoc */
  public void rebind( String name, Object obj )
    throws NamingException
  {
    getDelegate().rebind(name, obj);
  }

  /** @inheritDoc */
  public void unbind( String name )
    throws NamingException
  {
    getDelegate().unbind(name);
  }

  /** @inheritDoc */
  public void rename( String oldName, String newName )
    throws NamingException
  {
    getDelegate().rename(oldName, newName);
  }

  /** @inheritDoc */
  public Context createSubcontext( String name )
    throws NamingException
  {
    return getDelegate().createSubcontext(name);
  }

  /** @inheritDoc */
  public Object lookup( String name )
    throws NamingException
  {
    return getDelegate().lookup(name);
  }

  /** @inheritDoc */
  public void destroySubcontext( String name )
    throws NamingException
  {
    getDelegate().destroySubcontext(name);
  }

  /** @inheritDoc */
  public NamingEnumeration list( String name )
    throws NamingException
  {
    return getDelegate().list(name);
  }

  /** @inheritDoc */
  public Object lookupLink( String name )
    throws NamingException
  {
    return getDelegate().lookupLink(name);
  }

  /** @inheritDoc */
  public Object addToEnvironment( String propName, Object propVal )
    throws NamingException
  {
    // Environment changes are made on the delegate; this object holds no environment of its own.
    return getDelegate().addToEnvironment(propName, propVal);
  }

  /** @inheritDoc */
  public Object removeFromEnvironment( String propName )
    throws NamingException
  {
    return getDelegate().removeFromEnvironment(propName);
  }

  /** @inheritDoc */
  public Hashtable getEnvironment()
    throws NamingException
  {
    return getDelegate().getEnvironment();
  }

  /** @inheritDoc */
  public void close()
    throws NamingException
  {
    // Closes only the delegate. A subclass that holds further contexts must close them itself, as
    // PrefixedContext3 does.
    getDelegate().close();
  }

  /**
   * The single access point for the target. It is declared to throw NamingException so that an
   * overriding subclass may use naming calls to obtain the target.
   */
  protected Context getDelegate()
    throws NamingException
  {
    return delegate;
  }

  /**
   * The context passed here serves for the object's whole life, since no setter exists.
   */
  public DelegatingContext
    ( Context delegate )
  {
    this.delegate = delegate;
  }
}
