package com.dorbevel.server.administration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface through which an application client fetches its jar
 * and class data from the server.
 */

public interface ApplicationClientConnector extends Remote
{
  /**
   * Get the jar-File for app client <i>appName</i>, given the <i>version</i>
   * the client already has.
   */

  public RemoteData getJar( String appName, long version ) throws RemoteException, IOException;

  /**
   * Fetches the bytes of class className; version is the one the client already holds, as with
   * getJar.
   */
  public RemoteData getClassData( String className, long version ) throws RemoteException, IOException;

}
