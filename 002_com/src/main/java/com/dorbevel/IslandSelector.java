/*
 * Chooses a BackendServer within an Island; the LoadBalancer arrives through setLoadBalancer.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

public interface IslandSelector
{
  public BackendServer selectIsland( BackendServer today, Island island )
    throws InterruptedException;

  public void setLoadBalancer( LoadBalancer lb );
}
