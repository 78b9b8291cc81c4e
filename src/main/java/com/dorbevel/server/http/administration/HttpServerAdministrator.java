/*
 * Remote administration contract for an HTTP server: fetching the default application admin,
 * listing and looking up sites, creating a site from path, address, port, virtual hosts and a web
 * app reference, and listing deployed web applications. It extends Remote, so its methods can be
 * called over RMI.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface HttpServerAdministrator extends Remote
{
  public HttpApplicationAdministrator getDefaultHttpApplication()
    throws InstantiationException;
  
  public List getSites()
    throws RemoteException;
    
  public List getSiteNames()
    throws RemoteException;
    
  public HttpSiteAdministrator getSite(String name)
    throws RemoteException;
  
  public HttpSiteAdministrator createSite(
    String path,
    String address,
    int port,
    String virtualHosts,
    byte[] keystore,
    String keystorePassword,
    String webappName,
    String webappPath)
      throws IOException, InstantiationException;
    
  public List getWebAppInfos(ErrorHandler errorHandler)
    throws RemoteException;
}
