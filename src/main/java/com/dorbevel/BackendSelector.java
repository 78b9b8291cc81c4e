/*
 * Contract for choosing a backend: init receives the LoadBalancer, then process maps a
 * BackendServer and an Island to the server to use.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

public abstract interface BackendSelector
{
  public abstract void init(LoadBalancer paramLoadBalancer);

  public abstract BackendServer process(BackendServer paramBackendServer, Island paramIsland)
    throws InterruptedException;
}
