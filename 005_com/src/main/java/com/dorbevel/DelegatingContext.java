/*
 * Implements the JNDI Context interface by passing every call, with its arguments and results
 * unchanged, to the context returned by getContext. By default that is the context given to the
 * constructor, but getContext is protected, so a subclass can supply a different target. Every
 * method, close included, goes through it. No state is kept beyond the single wrapped reference.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DelegatingContext implements Context {

  /**
   * The wrapped context; a null is not checked here, so each forwarded call would then fail with
   * NullPointerException.
   */
  private Context context;

  public DelegatingContext( Context context ) {
    this.context = context;
  }

  /**
   * Name and String overloads are forwarded separately, so the target receives the same form of
   * name the caller used.
   */
  public void bind( Name name, Object object ) throws NamingException {
    getContext().bind( name, object );
  }

  public void rebind( Name name, Object object ) throws NamingException {
    getContext().rebind( name, object );
  }

  public void unbind( Name name ) throws NamingException {
    getContext().unbind( name );
  }

  public void rename( Name oldName, Name newName ) throws NamingException {
    getContext().rename( oldName, newName );
  }

  public Context createSubcontext( Name name ) throws NamingException {
    return getContext().createSubcontext( name );
  }

  public Object lookup( Name name ) throws NamingException {
    return getContext().lookup( name );
  }

  public NameParser getNameParser( Name name ) throws NamingException {
    return getContext().getNameParser( name );
  }

  public NameParser getNameParser( String name ) throws NamingException {
    return getContext().getNameParser( name );
  }

  /**
   * Composition rules belong entirely to the target; this wrapper adds no prefix or separator of
   * its own.
   */
  public String composeName( String name, String prefix ) throws NamingException {
    return getContext().composeName( name, prefix );
  }

  public Name composeName( Name name, Name prefix ) throws NamingException {
    return getContext().composeName( name, prefix );
  }

  public String getNameInNamespace() throws NamingException {
    return getContext().getNameInNamespace();
  }

  public void destroySubcontext( Name name ) throws NamingException {
    getContext().destroySubcontext( name );
  }

  public NamingEnumeration list( Name name ) throws NamingException {
    return getContext().list( name );
  }

  public NamingEnumeration listBindings( Name name ) throws NamingException {
    return getContext().listBindings( name );
  }

  public NamingEnumeration listBindings( String name ) throws NamingException {
    return getContext().listBindings( name );
  }

  public Object lookupLink( Name name ) throws NamingException {
    return getContext().lookupLink( name );
  }

  public void bind( String name, Object object ) throws NamingException {
    getContext().bind( name, object );
  }

  public void rebind( String name, Object object ) throws NamingException {
    getContext().rebind( name, object );
  }

  public void unbind( String name ) throws NamingException {
    getContext().unbind( name );
  }

  public void rename( String oldName, String newName ) throws NamingException {
    getContext().rename( oldName, newName );
  }

  public Context createSubcontext( String name ) throws NamingException {
    return getContext().createSubcontext( name );
  }

  public Object lookup( String name ) throws NamingException {
    return getContext().lookup( name );
  }

  public void destroySubcontext( String name ) throws NamingException {
    getContext().destroySubcontext( name );
  }

  public NamingEnumeration list( String name ) throws NamingException {
    return getContext().list( name );
  }

  public Object lookupLink( String name ) throws NamingException {
    return getContext().lookupLink( name );
  }

  public Object addToEnvironment( String propertyName, Object propertyValue )
      throws NamingException {
    return getContext().addToEnvironment( propertyName, propertyValue );
  }

  public Object removeFromEnvironment( String propertyName )
      throws NamingException {
    return getContext().removeFromEnvironment( propertyName );
  }

  public Hashtable getEnvironment() throws NamingException {
    return getContext().getEnvironment();
  }

  /**
   * Closes the wrapped context itself, not just this wrapper, so later calls through either reach
   * a closed context.
   */
  public void close() throws NamingException {
    getContext().close();
  }

  /**
   * This is the single point through which every method reaches the target; overriding it
   * redirects all operations at once, and because it may throw NamingException, an override can
   * fail the calling operation.
   */
  protected Context getContext() throws NamingException {
    return context;
  }

}
