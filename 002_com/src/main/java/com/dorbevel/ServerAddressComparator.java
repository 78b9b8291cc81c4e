/*
 * Orders virtual hosts so that those with an address come first, sorted by host name and then by
 * port; hosts without an address go last, ordered by port.
 */
package com.dorbevel;

import java.util.Comparator;

class ServerAddressComparator
  implements Comparator {
  public int compare(Object o1, Object o2)
  {
    VirtualHost a1 = (VirtualHost)o1;
    VirtualHost a2 = (VirtualHost)o2;

    if (a1.address == null) {
      if (a2.address == null)
        return a1.port - a2.port;
      else
        return 1;

    } else if (a2.address == null) {
      if (a1.address == null)
        return a1.port - a2.port;
      else
        return -1;
    }

    if (!a1.address.equals(a2.address))
      return a1.address.getHostName().compareTo(a2.address.getHostName());

    return a1.port - a2.port;
  }
}
