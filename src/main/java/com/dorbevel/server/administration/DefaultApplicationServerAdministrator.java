/*
 * Serves administration calls for one application server by delegating to it and wrapping its
 * subsystems in administrator objects. Lookups of the http, JMS and RMI servers return null when
 * that subsystem is absent. Shutdown and restart build a log message from the calling thread's
 * user and address and then run a ServerRestarter on a new thread, so the call returns before the
 * server stops. getStatistics gathers a snapshot while holding the server's monitor.
 */
package com.dorbevel.server.administration;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.ApplicationDeployer2;
import com.dorbevel.ApplicationInfo2;
import com.dorbevel.JmsServer;
import com.dorbevel.RmiServerAdministrator;
import com.dorbevel.ServerRestarter;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.administration.DefaultHttpServerAdministrator;
import com.dorbevel.server.http.administration.HttpServerAdministrator;
import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DefaultApplicationServerAdministrator
    extends DefaultServerAdministrator
    implements ApplicationServerAdministrator {
  protected ApplicationServer applicationServer;

  /**
   * The user and address come from the calling thread's state; a missing user or address is left
   * out of the message or replaced by a placeholder.
   */
  public void shutdown(String reason, boolean shutdownLocalDomain) {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress inetaddress = ThreadState.getCurrentState().getAddressContainer() == null ? null :
        ThreadState.getCurrentState().getAddressContainer().getAddress();
    String message = "Shutdown executed by " + (user == null ? "<unknown administrator>" : user.getName()) +
        (inetaddress == null ? "" : " from " + inetaddress.getHostAddress() + " (" + inetaddress.getHostName() + ')') +
        (reason == null ? "" : ", " + reason);
    System.out.println("Shutting down...");
    (new Thread(new ServerRestarter(applicationServer, false, shutdownLocalDomain, message))).start();
  }

  public void restart(String reason) {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress inetaddress = ThreadState.getCurrentState().getAddressContainer() == null ? null :
        ThreadState.getCurrentState().getAddressContainer().getAddress();
    String message = "Shutdown executed by " + (user == null ? "<unknown administrator>" : user.getName()) +
        (inetaddress == null ? "" : " from " + inetaddress.getHostAddress() + " (" + inetaddress.getHostName() + ')') +
        (reason == null ? "" : ", " + reason);
    System.out.println("Restarting... ");
    (new Thread(new ServerRestarter(applicationServer, true, false, message))).start();
  }

  public HttpServerAdministrator getHttpServerAdministrator() throws RemoteException {
    return (applicationServer.getWebSiteManager() != null) ? new DefaultHttpServerAdministrator(applicationServer.getWebSiteManager()) : null;
  }

  /**
   * Values that are ApplicationContainer are wrapped in administrators; any other value, whatever
   * it is, is copied as is under the same key.
   */
  public Map getApplications(ErrorHandler errorhandler) throws java.lang.InstantiationException {
    Map map = applicationServer.getApplications(errorhandler);
    HashMap administrators = new HashMap();
    for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();
         ) {
      java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
      Object application = entry.getValue();
      if (application instanceof ApplicationContainer) {
        administrators.put(entry.getKey(), new DefaultApplicationAdministrator((ApplicationContainer) application));
      }
      else {
        administrators.put(entry.getKey(), application);
      }
    }
    return administrators;
  }

  public ApplicationAdministrator getDefaultApplication() {
    return new DefaultApplicationAdministrator(applicationServer.getDefaultApplication());
  }

  public String getDefaultApplicationName() {
    return applicationServer.getDefaultApplication().getName2();
  }

  public ApplicationAdministrator getApplication(String name, ErrorHandler errorhandler)
      throws RemoteException, java.lang.InstantiationException {
    // The application is looked up again for wrapping; the result is null when the first lookup
    // finds nothing.
    return applicationServer.getApplication(name, errorhandler) != null ?
        new DefaultApplicationAdministrator(applicationServer.getApplication(name, errorhandler)) :
        null;
  }

  public List getApplicationNames() {
    // Returns a sorted copy, so the server's own collection is left unchanged.
    ArrayList names = new ArrayList(applicationServer.getApplicationNames());
    Collections.sort(names);
    return names;
  }

  public ApplicationAdministrator createApplication(String name)
      throws IllegalArgumentException, IOException, java.lang.InstantiationException {
    return new DefaultApplicationAdministrator(applicationServer.createApplication(name));
  }

  public ApplicationInstallation getApplicationInstallation(String name, byte archive[],
      ApplicationInstallationInstructionSource source)
      throws RemoteException {
    return new ApplicationDeployer2(applicationServer, name, archive, source);
  }

  public Map getStatistics() {
    long now = System.currentTimeMillis();
    synchronized (applicationServer) {
      HashMap statistics = new HashMap();
      Properties properties = new Properties();
      properties.putAll(System.getProperties());
      statistics.put("systemProperties", properties);
      statistics.put("startTime", new Long(applicationServer.startTime));
      statistics.put("uptime", new Long(now - applicationServer.startTime));
      statistics.put("logEvents", applicationServer.getLogEvents());
      applicationServer.getTransactionManager().collectStatistics(statistics);
      // Unroll the circular memory usage buffer, oldest sample first
      int memoryUsage[] = new int[applicationServer.memorySamples.length];
      // Unrolls the circular buffer oldest first: with length 5 and sampleIndex 2, i is 3, samples
      // 2 to 4 fill positions 0 to 2 and samples 0 to 1 fill positions 3 to 4.
      int i = applicationServer.memorySamples.length - applicationServer.sampleIndex;
      System.arraycopy(applicationServer.memorySamples, applicationServer.sampleIndex, memoryUsage, 0, i);
      System.arraycopy(applicationServer.memorySamples, 0, memoryUsage, i, memoryUsage.length - i);
      // Drop leading empty samples, keeping at least two
      int j = 0;
      // Leading zero samples are skipped, but the loop stops two short of the end, so at least two
      // remain. For example [0,0,0,5,7] gives j = 3 and becomes [5,7], and five zeros become
      // [0,0].
      for (int k = 0; k < memoryUsage.length - 2 &&
          memoryUsage[k] == 0; ) {
        j = ++k;
      }

      if (j > 0) {
        int trimmed[] = new int[memoryUsage.length - j];
        System.arraycopy(memoryUsage, j, trimmed, 0, trimmed.length);
        memoryUsage = trimmed;
      }
      statistics.put("memoryUsage", memoryUsage);
      return statistics;
    }
  }

  public JMSServerAdministrator getJMSServerAdministrator() {
    JmsServer jmsserver = applicationServer.getJmsServer();
    if (jmsserver != null) {
      return new DefaultJMSServerAdministrator(jmsserver);
    }
    return null;
  }

  public RMIServerAdministrator getRMIServerAdministrator() {
    RMIServer rmiserver = applicationServer.getRMIServer();
    if (rmiserver == null) {
      return null;
    }
    return new RmiServerAdministrator(rmiserver);
  }

  public String getApplicationNameForPath(String path)
      throws java.lang.InstantiationException {
    List list = applicationServer.getConfig().getListeners();
    for (int i = 0; i < list.size(); i++) {
      ApplicationInfo2 info = (ApplicationInfo2) list.get(i);
      // Each application's path is made canonical before comparing; if that fails, the raw file
      // part of the URL is compared instead.
      String file = info.getPathUrl().getFile();
      try {
        file = (new File(file)).getCanonicalPath();
      }
      catch (IOException ioexception) {}
      // The match is an exact string comparison, so the caller's path must be in canonical form;
      // null is returned when no application matches.
      if (path.equals(file)) {
        return info.getName();
      }
    }

    return null;
  }

  public DefaultApplicationServerAdministrator(ApplicationServer applicationserver) {
    super(applicationserver);
    applicationServer = applicationserver;
  }
}
