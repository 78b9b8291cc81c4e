/*
 * Interface that extends ServerConfig and describes one server: its host name, address, port,
 * access info, local and secure flags, services, version and description.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.util.List;

public abstract interface ServerInfo
  extends ServerConfig
{
  public abstract String getHostName2();

  public abstract AccessMask getAddressInfo();

  public abstract boolean isLocal();

  public abstract int getPort2();

  public abstract boolean isSecure();

  public abstract InetAddress getAddress2();

  public abstract List getServices();

  public abstract long getVersion();

  public abstract String getDescription();
}
