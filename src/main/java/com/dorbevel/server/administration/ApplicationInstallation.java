/*
 * Remote interface for installing an application: init gives it a name and settings, callers can
 * then read current settings, parent names and a resource finder, and finish takes configuration
 * elements before the resulting administrator is fetched.
 */
package com.dorbevel.server.administration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public interface ApplicationInstallation extends Remote {
  public void init(String applicationName, Map settings) throws InstantiationException, RemoteException;
  public Map getCurrentSettings() throws IOException, InstantiationException ;
  public Set getParentNames() throws RemoteException ;
  public ResourceFinder getResourceFinder() throws InstantiationException, RemoteException ;
  public Map finish(Map configElements) throws RemoteException, IOException, InstantiationException;
  public ApplicationAdministrator getAdministrator() throws RemoteException ;
}
