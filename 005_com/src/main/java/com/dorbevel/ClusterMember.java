/*
 * Server address config with host, binding name, timestamp and active flag.
 */
package com.dorbevel;

public interface ClusterMember extends ServerAddressConfig
{
  public long getTimestamp();

  public String getHostName();

  public String getBindingName();

  public boolean isActive();
}
