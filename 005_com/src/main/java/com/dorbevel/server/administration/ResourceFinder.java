/*
 * RMI remote interface in which every method declares RemoteException, as java.rmi requires.
 * Callers look up locations by class name and a byte resource code, resolve them in bulk through
 * an untyped map, build an EJBHome from type, home, remote and EJB names, or fetch a named mail
 * session as Properties.
 */
package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.NamingException;

/**
 * Remote interface for looking up resource locations, EJB homes
 * and mail sessions.
 */

public interface ResourceFinder extends Remote
{
  public Set getLocations( String className, byte resource ) throws RemoteException, InstantiationException;

  public String getLocation( String className, String ejbName, byte resource ) throws RemoteException, InstantiationException;
  
  public Map getLocations( Map resources ) throws RemoteException, InstantiationException;

  public EJBHome getEJBHome( String typeName, String homeClass, String remoteClass, String homeName, String ejbName, boolean orionResource ) throws RemoteException, InstantiationException;

  public Properties getMailSession( String name ) throws RemoteException, NamingException;
}
