/*
 * Picks the backend server for a request. It keeps the previous server while that server is alive
 * and otherwise asks the load balancer's selector, using its default island when none is given;
 * setLoadBalancer must be called first.
 */
package com.dorbevel;

public class LoadBalancerHandle
    implements IslandSelector
{
  private com.dorbevel.server.loadbalancer.LoadBalancer loadBalancer;

  public BackendServer selectIsland(BackendServer previous,Island alternativeIsland)
    throws InterruptedException
  {
    if (previous == null || !previous.isAlive())
    {
      if (alternativeIsland == null)
        alternativeIsland = loadBalancer.selector.defaultIsland();

      return loadBalancer.selector.chooseServer(alternativeIsland);
    }

    return previous;
  }
  
  public void setLoadBalancer(com.dorbevel.server.loadbalancer.LoadBalancer loadBalancer) {
      this.loadBalancer = loadBalancer;
  }
}
