/*
 * Declares remote get and set calls for two lists, log paths and log mails, plus store to persist
 * them. Each method may throw RemoteException or IOException.
 */
package com.dorbevel.server.administration;

import com.dorbevel.ServiceBase;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote view of a server: its name, log and restart.
 */
public interface ServerAdministrator extends java.rmi.Remote
{
  public List getLogPaths() throws RemoteException;
  public List getLogMails() throws RemoteException;
  public void setLogPaths(List list) throws RemoteException;
  public void setLogMails(List list) throws RemoteException;
  public void store() throws IOException;
}
