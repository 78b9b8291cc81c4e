/*
 * Describes one cluster node beyond ClusterNode: its member list, status mask, whether it is local
 * or alive, a timestamp, credentials, and a second address and port, with setters for address and
 * port.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.util.List;

public abstract interface ClusterNodeInfo extends ClusterNode
{
  public abstract List getMembers();

  public abstract AccessMaskList getStatus();

  public abstract boolean isLocal();

  public abstract InetAddress getAddress2();

  public abstract int getPort2();

  public abstract long getTimestamp();

  public abstract String getUsername();

  public abstract String getPassword();

  public abstract boolean isAlive();

  public abstract void setPort(int port);

  public abstract void setAddress(InetAddress address);
}
