/*
 * Declares a remote lookup service that resolves EJB homes, resource locations and mail session
 * properties; as a Remote interface, every method declares RemoteException.
 */
package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.NamingException;

public interface ResourceFinder
  extends Remote
{
  public EJBHome getEJBHome( String j2eeApp, String ejbJar, String ejbname, String compType, String interfaceType, boolean local )
    throws RemoteException, InstantiationException;

  public Set getLocations( String resource, byte type ) throws RemoteException, InstantiationException;

  /**
   * Bulk form of getLocations that takes and returns maps rather than a single resource name and
   * type.
   */
  public Map getLocations( Map resources ) throws RemoteException, InstantiationException;
  
  public String getLocation( String app, String resource, byte type ) throws RemoteException, InstantiationException;
  public Properties getMailSession( String name ) throws RemoteException, NamingException;
}
