/*
 * Declares the remote interface through which administration clients list, look up and create HTTP
 * sites, read application and web module information, and reach the default HTTP application;
 * DefaultHttpServerAdministrator implements it.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface HttpServerAdministrator
	extends Remote
{
  public HttpSiteAdministrator getSite(String name)
	throws RemoteException;

  public List getWebAppInfos(ErrorHandler eh)
	throws RemoteException;

  /**
   * Most methods declare RemoteException; this one declares IOException, its superclass, and
   * getDefaultHttpApplication declares only InstantiationException.
   */
  public HttpSiteAdministrator createSite(String name,
                                          String host,
                                          int port,
                                          String virtualHosts,
                                          byte[] application,
                                          String applicationName,
                                          String webModuleID,
                                          String urlPrefix)
	throws IOException, InstantiationException;

  public List getSites()
	throws RemoteException;

  public List getSiteNames()
	throws RemoteException;

  public HttpApplicationAdministrator getDefaultHttpApplication()
	throws InstantiationException;
}
