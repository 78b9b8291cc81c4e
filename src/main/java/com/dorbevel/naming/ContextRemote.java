/*
 * Names travel as plain strings and listings come back as Map values, and every method declares
 * RemoteException next to NamingException so callers can tell transport failures from naming
 * failures.
 */
package com.dorbevel.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A naming context that may stand on another machine: the calls of javax.naming.Context that cross RMI, by name.
 */
public interface ContextRemote extends Remote
{
  public void rename(String name, String name2) throws NamingException, RemoteException;
  public Map listBindings(String name) throws NamingException, RemoteException;
  public void unbind(String name) throws NamingException, RemoteException;
  /**
   * The object passed to bind, and likewise to rebind, must be serializable or remote for a call
   * that crosses RMI to succeed.
   */
  public void bind(String name, Object obj) throws NamingException, RemoteException;
  public void rebind(String name, Object obj) throws NamingException, RemoteException;
  public Map list(String name) throws NamingException, RemoteException;
  /**
   * The new subcontext is returned as another ContextRemote, so further work on it goes through
   * this same interface.
   */
  public ContextRemote createSubcontext(String name) throws NamingException, RemoteException;
  public Object lookup(String name) throws NamingException, RemoteException;
  public void storeToParent() throws NamingException, RemoteException;
  public void destroySubcontext(String name) throws NamingException, RemoteException;
}
