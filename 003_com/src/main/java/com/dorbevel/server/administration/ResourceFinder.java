package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;

public interface ResourceFinder
  extends Remote
{
  public EJBHome getEJBHome( String j2eeApp, String ejbJar, String ejbname, String compType, String interfaceType, boolean local )
    throws RemoteException, InstantiationException;

  public Set getLocations( String resource ) throws RemoteException, InstantiationException;

  public Map getLocations( Map resources ) throws RemoteException, InstantiationException;
  
  public String getLocation( String app, String resource ) throws RemoteException, InstantiationException;
}
