package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * The other side of an application installation: it answers the installer's questions and is
 * told of its warnings and errors. It may stand on the client, so every call may cross RMI.
 */
public interface ApplicationInstallationInstructionSource extends Remote
{
  public Map getInitialInfo(String name, Set names) throws RemoteException;
  public void warning(String message) throws RemoteException;
  public void fatalError(String message) throws RemoteException;
}
