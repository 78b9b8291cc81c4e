/*
 * Serves administration requests over RMI for a server, answering them from the server's live
 * client list and its cluster manager. getClientInfo turns matching client connections into
 * RMIConnectionInfo records. disconnectClients takes such records back and finds clients by host
 * name and user name. Both methods name hosts through hostName, so a listed record matches its
 * client again.
 */
package com.dorbevel;

import com.dorbevel.server.administration.DefaultServerAdministrator;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.administration.RMIConnectionInfo;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;

import java.util.ArrayList;
import java.util.List;

public class ServerAdministratorImpl extends DefaultServerAdministrator implements RMIServerAdministrator {
  private RmiServer server;

  public ServerIdentification[] getKnownPeers() {
    // A server without a cluster manager reports no peers, as an empty array rather than null.
    if ( server.getClusterManager() != null )
      return server.getClusterManager().getPeers();
    else
      return new ServerIdentification[]{};
  }

  public ServerAdministratorImpl(RmiServer server) {
    super(server);
    this.server = server;
  }

  /**
   * Disconnects the clients in clientList, each named by the host and user that getClientInfo
   * lists.
   */
  public void disconnectClients(List clientList, String reason) {
    List clients = server.getClients();
    for (int i = 0; i < clients.size(); i++) {
      ClientConnection client = (ClientConnection) clients.get(i);
      String host = hostName(client);
      for (int j = 0; j < clientList.size(); j++) {
        RMIConnectionInfo info = (RMIConnectionInfo) clientList.get(j);
        if (info.getAddress().equals(host) && info.getUsername().equals(client.getUserName())) {
          client.disconnect(reason, false);
          // Stops at the first matching record, so each client is disconnected at most once.
          break;
        }
      }
    }
  }

  /** The host name a client is listed and matched by; a client with no address is "Unknown". */
  private static String hostName(ClientConnection client) {
    return client.getAddress() == null ? "Unknown" : client.getAddress().getHostName();
  }

  public List getClientInfo(String applicationName, int filter) {
    List clients = server.getClients();
    int len = clients.size();
    List result = new ArrayList();

    for (int i = 0; i < len; i++) {
      ClientConnection client = (ClientConnection) clients.get(i);
      // A filter of 3 drops system applications, 2 keeps only them, and any other value keeps both
      // kinds; a null applicationName matches every client. For example, filter 2 with name "x"
      // keeps only system clients whose application name is "x".
      if (
        ( (filter != 3) || !client.isSystemApplication() ) &&
        ( (filter != 2) || client.isSystemApplication() ) &&
        ( (applicationName ==null) || applicationName.equals(client.getApplicationName()) )
        ) {
        result.add(new RMIConnectionInfo(hostName(client),
                client.getUserName(), client.getConnectionId(), 0L, 0L, client.getApplicationName(),
                client.isSystemApplication(), client.getConnectTime()));
      }

    }
    return result;
  }
}
