package com.dorbevel.server.ejb;

import com.dorbevel.EjbApplicationModule;

public class DefaultIdentityGenerator
  implements IdentityGenerator
{
  /**
   * Ids only ever increase for this instance: when the clock value is not above lastId, it is
   * counted up until it is. The method is synchronized, so concurrent callers never get the same
   * id.
   */
  public synchronized long getNext()
  {
    long l;
    // Lower 48 bits: current time in milliseconds; upper bits: 14 bits of the node id
    for (l = System.currentTimeMillis() & 0xFFFFFFFFFFFFL | (this.provider.getApplication().getServer().getNodeId() & 0x3FFFL) << 48; l <= this.lastId; l += 1L);
    this.lastId = l;
    return this.lastId;
  }

  public DefaultIdentityGenerator(EjbApplicationModule provider)
  {
    this.provider = provider;
  }

  private EjbApplicationModule provider;
  private long lastId;
}
