/*
 * Resolves a host name to an InetAddress when run as a PrivilegedAction, and returns null rather
 * than throwing when the name cannot be resolved.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

public class HostLookupAction
  implements PrivilegedAction
{
  private String hostName;

  public HostLookupAction(String paramString)
  {
    this.hostName = paramString;
  }

  public Object run()
  {
    try {
      return InetAddress.getByName(this.hostName);
    } catch (UnknownHostException localUnknownHostException) {
    }
    return null;
  }
}
