/*
 * Resolves a host name to an InetAddress as a PrivilegedAction, returning null instead of throwing
 * when the host is unknown.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

public class HostLookupAction implements PrivilegedAction {
  private String host;

  public HostLookupAction(String host) {
    this.host=host;
  }

  public Object run() {
    try {
      return InetAddress.getByName(host);
    } catch(UnknownHostException e) {
      return null;
    }
  }
}
