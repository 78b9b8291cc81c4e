package com.dorbevel.server.administration;

import com.dorbevel.server.http.administration.HttpServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * administration interface for a single JAS
 */
public interface ApplicationServerAdministrator  extends ServerAdministrator {
  /**
   * Like every method here this declares RemoteException, so the administrator may be a remote
   * object and any call can fail in transport. shutdownLocalDomain chooses whether shutdown
   * extends beyond this server to its local domain.
   */
  void shutdown(final String message, boolean shutdownLocalDomain) throws RemoteException;

  /**
   * The message is passed along with the restart request. A failure in the remote call reaches the
   * caller as RemoteException.
   */
  void restart(final String message) throws RemoteException;

  /**
   * get access to the http server administrator
   */
  HttpServerAdministrator getHttpServerAdministrator() throws RemoteException;

  /**
   * get access to the jms server administrator
   */
  JMSServerAdministrator getJMSServerAdministrator() throws RemoteException;

  /**
   * get access to the rmi server administrator
   */
  RMIServerAdministrator getRMIServerAdministrator() throws RemoteException;

  /**
   * gets the administrator of the entry application
   */
  ApplicationAdministrator getDefaultApplication() throws RemoteException;

  /**
   * gets the name of the entry application
   */
  String getDefaultApplicationName() throws RemoteException;

  /**
   * get a map with application names as the keys and the applications as values
   */
  Map getApplications(ErrorHandler errorHandler) throws RemoteException, InstantiationException;

  /**
   * get the application with the name name
   */
  ApplicationAdministrator getApplication(String name, ErrorHandler handler) throws RemoteException, InstantiationException;

  /**
   * get all the names of the deployed applications
   */
  List getApplicationNames() throws RemoteException;

  /**
   * creates an application
   */
  ApplicationAdministrator createApplication(String applicationName) throws RemoteException, IllegalArgumentException, IOException, InstantiationException;

  /**
   * gets an installation for an application
   */
  ApplicationInstallation getApplicationInstallation(final String name, final byte[] archive, final ApplicationInstallationInstructionSource source) throws RemoteException;

  /**
   * gets the statistics
   */
  Map getStatistics() throws RemoteException;

  /**
   * returns the name of the application deployed at a specific path
   */
  String getApplicationNameForPath(String path) throws RemoteException, InstantiationException;

}
