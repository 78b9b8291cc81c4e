/*
 * Declares the remote calls an administrator makes on the RMI server: inspecting the clients of a
 * domain and disconnecting chosen ones with a reason, reading and replacing the server
 * configuration as a map, and listing the peers the server knows as server identities.
 */
package com.dorbevel.server.rmi.administration;

import com.dorbevel.*;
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

/**
 * Remote view of the RMI server.
 */
public interface RMIServerAdministrator extends java.rmi.Remote
{
  public List getClientInfo(String domain, int domainType);
  public void disconnectClients(List connections, String reason);
  public Map getConfigurationInfo() throws InstantiationException;
  /**
   * Replacing the configuration declares host-lookup, I/O and instantiation failures, which
   * callers must handle.
   */
  public void setConfigurationInfo(Map info) throws UnknownHostException, IOException, InstantiationException;
  public ServerIdentification[] getKnownPeers();
}
