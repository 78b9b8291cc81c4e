/*
 * Remote administration contract for one HTTP site: its name, default application, application map
 * and statistics, reading and replacing configuration info as a map, binding a web app under a
 * context root, removing bindings, and removing the site itself. Extending Remote makes it
 * callable over RMI; most methods also declare IOException or InstantiationException.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface HttpSiteAdministrator extends Remote
{
  public HttpApplicationAdministrator getDefaultApplication()
    throws InstantiationException, RemoteException;

  public String getName()
    throws RemoteException;
    
  public HttpApplicationAdministrator bindWebApp(
    String name,
    String path,
    String contextRoot)
      throws RemoteException, InstantiationException, IOException;

  public void remove()
    throws RemoteException, InstantiationException, IOException;
    
  public Map getApplications(ErrorHandler errorHandler)
    throws RemoteException, InstantiationException;
    
  public Map getStatistics()
    throws RemoteException;
  
  public Map getConfigurationInfo()
    throws RemoteException;
  
  public void setConfigurationInfo(Map data)
    throws RemoteException, IOException, InstantiationException;
  
  public void setName(String newName)
    throws RemoteException, IOException;
    
  public void removeBinding(String bindingName)
    throws RemoteException, IOException, InstantiationException;
    
}
