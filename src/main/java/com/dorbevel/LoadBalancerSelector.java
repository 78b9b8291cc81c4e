/*
 * Chooses a backend server for a request through the load balancer's core, keeping the given
 * server while it is alive.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

public class LoadBalancerSelector
  implements BackendSelector
{
  private LoadBalancer loadBalancer;
  
  public void init(LoadBalancer lb)
  {
    this.loadBalancer = lb;
  }
  
  public BackendServer process(BackendServer server, Island island)
    throws InterruptedException
  {
    // A dead or missing server triggers reselection. When no island is given, one is picked first
    // and the server is chosen within it.
    if ((server == null) || (!server.isAlive()))
    {
      if (island == null) {
        island = this.loadBalancer.core.selectIsland();
      }
      server = this.loadBalancer.core.selectServer(island);
    }
    return server;
  }
}
