/*
 * Orders HttpSite objects. Sites with an address come before those without, addressed sites with
 * different addresses sort by host name, and ties fall back to the port difference.
 */
package com.dorbevel;

import java.util.Comparator;

final class HostPriorityComparator implements Comparator
{
  public final int compare( Object o1, Object o2 )
  {
    HttpSite site1 = (HttpSite) o1;
    HttpSite site2 = (HttpSite) o2;

    if (site1.address == null)
    {
      // Two sites without an address compare by port; for example, ports 80 and 8080 give -8000.
      return site2.address == null ? site1.port - site2.port : 1;
    }
    else if (site2.address == null)
    {
      return site1.address == null ? site1.port - site2.port : -1;
    }
    else
    {
      return !site1.address.equals(site2.address) ?
        site1.address.getHostName().compareTo(site2.address.getHostName()) :
        site1.port - site2.port;
    }
  }
}
