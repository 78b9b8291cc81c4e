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

  public void shutdown(String s, boolean flag) {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress inetaddress = ThreadState.getCurrentState().getAddressContainer() == null ? null :
        ThreadState.getCurrentState().getAddressContainer().getAddress();
    String s1 = "Shutdown executed by " + (user == null ? "<unknown administrator>" : user.getName()) +
        (inetaddress == null ? "" : " from " + inetaddress.getHostAddress() + " (" + inetaddress.getHostName() + ')') +
        (s == null ? "" : ", " + s);
    System.out.println("Shutting down...");
    (new Thread(new ServerRestarter(applicationServer, false, flag, s1))).start();
  }

  public void restart(String s) {
    User user = ThreadState.getCurrentState().getUser();
    InetAddress inetaddress = ThreadState.getCurrentState().getAddressContainer() == null ? null :
        ThreadState.getCurrentState().getAddressContainer().getAddress();
    String s1 = "Shutdown executed by " + (user == null ? "<unknown administrator>" : user.getName()) +
        (inetaddress == null ? "" : " from " + inetaddress.getHostAddress() + " (" + inetaddress.getHostName() + ')') +
        (s == null ? "" : ", " + s);
    System.out.println("Restarting... ");
    (new Thread(new ServerRestarter(applicationServer, true, false, s1))).start();
  }

  public HttpServerAdministrator getHttpServerAdministrator() throws RemoteException {
    return (applicationServer.getWebSiteManager() != null) ? new DefaultHttpServerAdministrator(applicationServer.getWebSiteManager()) : null;
  }

  public Map getApplications(ErrorHandler errorhandler) throws java.lang.InstantiationException {
    Map map = applicationServer.getApplications(errorhandler);
    HashMap hashmap = new HashMap();
    for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();
         ) {
      java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
      Object obj = entry.getValue();
      if (obj instanceof ApplicationContainer) {
        hashmap.put(entry.getKey(), new DefaultApplicationAdministrator((ApplicationContainer) obj));
      }
      else {
        hashmap.put(entry.getKey(), obj);
      }
    }
    return hashmap;
  }

  public ApplicationAdministrator getDefaultApplication() {
    return new DefaultApplicationAdministrator(applicationServer.getDefaultApplication());
  }

  public String getDefaultApplicationName() {
    return applicationServer.getDefaultApplication().getName2();
  }

  public ApplicationAdministrator getApplication(String s, ErrorHandler errorhandler)
      throws RemoteException, java.lang.InstantiationException {
    return applicationServer.getApplication(s, errorhandler) != null ?
        new DefaultApplicationAdministrator(applicationServer.getApplication(s, errorhandler)) :
        null;
  }

  public List getApplicationNames() {
    ArrayList arraylist = new ArrayList(applicationServer.getApplicationNames());
    Collections.sort(arraylist);
    return arraylist;
  }

  public ApplicationAdministrator createApplication(String s)
      throws IllegalArgumentException, IOException, java.lang.InstantiationException {
    return new DefaultApplicationAdministrator(applicationServer.createApplication(s));
  }

  public ApplicationInstallation getApplicationInstallation(String s, byte abyte0[],
      ApplicationInstallationInstructionSource applicationinstallationinstructionsource)
      throws RemoteException {
    return new ApplicationDeployer2(applicationServer, s, abyte0, applicationinstallationinstructionsource);
  }

  public Map getStatistics() {
    long l = System.currentTimeMillis();
    synchronized (applicationServer) {
      HashMap hashmap = new HashMap();
      Properties properties = new Properties();
      properties.putAll(System.getProperties());
      hashmap.put("systemProperties", properties);
      hashmap.put("startTime", new Long(applicationServer.startTime));
      hashmap.put("uptime", new Long(l - applicationServer.startTime));
      hashmap.put("logEvents", applicationServer.getLogEvents());
      applicationServer.getTransactionManager().collectStatistics(hashmap);
      // Unroll the circular memory usage buffer, oldest sample first
      int ai[] = new int[applicationServer.memorySamples.length];
      int i = applicationServer.memorySamples.length - applicationServer.sampleIndex;
      System.arraycopy(applicationServer.memorySamples, applicationServer.sampleIndex, ai, 0, i);
      System.arraycopy(applicationServer.memorySamples, 0, ai, i, ai.length - i);
      // Drop leading empty samples, keeping at least two
      int j = 0;
      for (int k = 0; k < ai.length - 2 &&
          ai[k] == 0; ) {
        j = ++k;
      }

      if (j > 0) {
        int ai1[] = new int[ai.length - j];
        System.arraycopy(ai, j, ai1, 0, ai1.length);
        ai = ai1;
      }
      hashmap.put("memoryUsage", ai);
      return hashmap;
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

  public String getApplicationNameForPath(String s)
      throws java.lang.InstantiationException {
    List list = applicationServer.getConfig().getListeners();
    for (int i = 0; i < list.size(); i++) {
      ApplicationInfo2 applicationinfo2 = (ApplicationInfo2) list.get(i);
      String s1 = applicationinfo2.getPathUrl().getFile();
      try {
        s1 = (new File(s1)).getCanonicalPath();
      }
      catch (IOException ioexception) {}
      if (s.equals(s1)) {
        return applicationinfo2.getName();
      }
    }

    return null;
  }

  public DefaultApplicationServerAdministrator(ApplicationServer applicationserver) {
    super(applicationserver);
    applicationServer = applicationserver;
  }
}
