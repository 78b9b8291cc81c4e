/*
 * Returns the given server while it is alive; otherwise polls islands for an available server
 * until a live one appears.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

public class LoadBalancerSelector implements IslandSelector
{
  private LoadBalancer loadBalancer;

  public BackendServer selectIsland(BackendServer server, Island island) throws InterruptedException
  {
    int i=0;

    while(server == null || !server.isAlive())
    {
      // The first eleven attempts run back to back; from the twelfth on, each waits one second.
      if(i++ > 10) Thread.sleep(1000);
      Island current = (island == null) ? this.loadBalancer.selector.nextIsland() : island;
      server = current.getAvailableServer();
    }
     
    return server;
  }

  public void setLoadBalancer(LoadBalancer lb)
  {
    this.loadBalancer = lb;
  }
}
