/*
 * PrivilegedAction that resolves the host name to an InetAddress and returns null instead of
 * throwing when the host is unknown.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

public class HostResolveAction
  implements PrivilegedAction
{
  private String host;
  
  public Object run()
  {
    try
    {
      return InetAddress.getByName(host);
    }
    catch ( UnknownHostException x )
    {
      return null;
    }
  }
  
  public HostResolveAction( String host )
  {
    this.host = host;
  }
}
