/*
 * Administration view of the RMI server. It lists active client connections, filtered by domain
 * and trust, disconnects chosen clients, reads and writes the listening port and address, and
 * reports cluster peers. Clients are listed and matched by host name and user name through one
 * helper, so the info objects from getClientInfo can be passed back to disconnectClients. A
 * configuration change is stored and then applied to the running server.
 */
package com.dorbevel;

import com.dorbevel.server.administration.DefaultServerAdministrator;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.server.rmi.administration.RMIConnectionInfo;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmiServerAdministrator extends DefaultServerAdministrator
  implements RMIServerAdministrator
{
  private RMIServer server;

  public List getClientInfo(String domain, int domainType)
  {
    List connections = this.server.getActiveConnections();
    List infos = new ArrayList();

    for (int i = 0; i < connections.size(); i++) {
      RmiConnection c = (RmiConnection)connections.get(i);

      // A domainType of 3 keeps only untrusted connections and 2 keeps only trusted ones, while
      // any other value keeps both; a null domain matches every domain name.
      if (((domainType != 3) || (!c.isTrusted())) && ((domainType != 2) || (c.isTrusted())) && ((domain == null) || (domain.equals(c.getDomainName()))))
      {
        infos.add(new RMIConnectionInfo(hostName(c), c.getUsername(), c.getConnectionInfo(), 0L, 0L, c.getDomainName(), c.isTrusted(), c.getRequestCount()));
      }
    }

    return infos;
  }

  public void disconnectClients(List connections, String reason) {
    List remoteConnections = this.server.getActiveConnections();

    // The console names each client by the host and user that getClientInfo lists.
    for (int i = 0; i < remoteConnections.size(); i++) {
      RmiConnection c = (RmiConnection)remoteConnections.get(i);
      String host = hostName(c);

      for (int j = 0; j < connections.size(); j++) {
        RMIConnectionInfo info = (RMIConnectionInfo)connections.get(j);

        // Every connection whose host and user match a listed entry is disconnected, so two
        // sessions of one user from one host both go; the break keeps each connection from being
        // disconnected more than once.
        if (info.getAddress().equals(host) && info.getUsername().equals(c.getUsername())) {
          c.disconnect(reason, false);
          break;
        }
      }
    }
  }

  /** The host name a client is listed and matched by; a connection with no address is "Unknown". */
  private static String hostName(RmiConnection c)
  {
    return (c.getAddress() == null) ? "Unknown" : c.getAddress().getHostName();
  }

  public Map getConfigurationInfo()
    throws InstantiationException
  {
    Map info = new HashMap();

    // The address is returned as numeric text from getHostAddress, which setConfigurationInfo
    // parses back with InetAddress.getByName.
    info.put("port", new Integer(this.server.getConfig4().getPort()));
    info.put("address", this.server.getConfig4().getAddress().getHostAddress());

    return info;
  }

  public void setConfigurationInfo(Map info)
    throws UnknownHostException, IOException, InstantiationException
  {
    boolean change = false;
    boolean configure = false;

    // Both keys must be present, with the port an Integer and the address a String; a missing key
    // fails at its first use.
    Integer port = (Integer)info.get("port");

    if (port.intValue() != this.server.getConfig4().getPort()) {
      this.server.getConfig4().setPort(port);

      change = true;
      configure = true;
    }

    String address = (String)info.get("address");

    if (address.equalsIgnoreCase("[ALL]")) {
      address = "0.0.0.0";
    }

    InetAddress inetAddress = InetAddress.getByName(address);

    if (!inetAddress.equals(this.server.getConfig4().getAddress())) {
      this.server.getConfig4().setAddress(inetAddress);

      change = true;
      configure = true;
    }

    // Only a changed value is stored and applied, so identical input leaves the server alone.
    // change and configure are always set together, so both steps run or neither does.
    if (change) {
      this.server.getConfig4().store();
    }

    if (configure)
      this.server.configure(this.server.getConfig4());
  }

  public ServerIdentification[] getKnownPeers()
  {
    // Without a cluster handler there are no peers, and an empty array is returned rather than
    // null.
    if (this.server.getClusterHandler() != null) {
      return this.server.getClusterHandler().getClusterMembers();
    }

    return new ServerIdentification[0];
  }

  public RmiServerAdministrator(RMIServer server)
  {
    super(server);
    this.server = server;
  }
}
