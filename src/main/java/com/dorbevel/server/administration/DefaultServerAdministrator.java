/*
 * Gives access to the shared ServiceBase's configuration. getLogPaths and setLogPaths read and
 * replace its connector list, getLogMails and setLogMails its module list, and store persists the
 * configuration. Each call fetches server.getConfig() again.
 */
package com.dorbevel.server.administration;

import com.dorbevel.ServiceBase;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

public class DefaultServerAdministrator {
  private ServiceBase server;

  public List getLogPaths()
      throws RemoteException {
    return server.getConfig().getConnectors();
  }

  public List getLogMails()
      throws RemoteException {
    return server.getConfig().getModules();
  }

  public void setLogPaths(List list)
      throws RemoteException {
    server.getConfig().setConnectors(list);
  }

  public void setLogMails(List list)
      throws RemoteException {
    server.getConfig().setModules(list);
  }

  public void store()
      throws IOException {
    server.getConfig().store();
  }

  public DefaultServerAdministrator(ServiceBase serviceBase) {
    server = serviceBase;
  }
}
