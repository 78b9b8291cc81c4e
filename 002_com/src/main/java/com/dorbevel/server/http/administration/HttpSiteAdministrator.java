/*
 * Declares the remote operations on a single HTTP site: reading statistics and configuration maps,
 * replacing the configuration, listing applications, getting the default application, binding a
 * web application under a URL prefix, renaming the site, removing a binding by its URL prefix and
 * removing the site itself.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface HttpSiteAdministrator
	extends Remote
{
  public Map getStatistics()
	throws RemoteException;

  public Map getConfigurationInfo()
	throws RemoteException;

  public void setConfigurationInfo(Map info)
	throws RemoteException, IOException, InstantiationException;

  public Map getApplications(ErrorHandler eh)
	throws RemoteException, InstantiationException;

  public HttpApplicationAdministrator getDefaultApplication()
	throws InstantiationException, RemoteException;

  public HttpApplicationAdministrator bindWebApp(String name, String url, String prefix)
	throws RemoteException, InstantiationException, IOException;

  public String getName()
	throws RemoteException;

  public void setName(String name)
	throws RemoteException, IOException;

  public void removeBinding(String urlPrefix)
	throws RemoteException, IOException, InstantiationException;

  public void remove()
	throws RemoteException, InstantiationException, IOException;
}
