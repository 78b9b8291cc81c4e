/*
 * Exposes the network address held by the implementing object.
 */
package com.dorbevel.net;

import java.net.InetAddress;

public abstract interface AddressContainer
{
  public abstract InetAddress getInetAddress();
}
