package com.dorbevel;

import java.util.Comparator;

/**
 * Sites with an address sort before sites without one. Addresses compare by host name, then by
 * port.
 */
final class HostPriorityComparator implements Comparator
{
  public final int compare( Object site1, Object site2 )
  {
    HttpSite s1 = (HttpSite) site1;
    HttpSite s2 = (HttpSite) site2;

    if (s1.address == null)
    {
      // The port difference gives the order: ports 80 and 443 give -363.
      return s2.address == null ? s1.port - s2.port : 1;
    }
    else if (s2.address == null)
    {
      return s1.address == null ? s1.port - s2.port : -1;
    }
    else
    {
      return !s1.address.equals(s2.address) ?
        s1.address.getHostName().compareTo(s2.address.getHostName()) :
        s1.port - s2.port;
    }
  }
}
