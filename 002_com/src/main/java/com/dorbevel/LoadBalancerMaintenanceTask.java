/*
 * Runnable run repeatedly that refreshes the shared HTTP date format on every run and calls
 * maintain on the load balancer once per 242 runs, then restarts its count from zero.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.loadbalancer.LoadBalancer;

public class LoadBalancerMaintenanceTask implements Runnable
{
  private int           tickCount;
  private LoadBalancer loadBalancer;

  public LoadBalancerMaintenanceTask(LoadBalancer loadBalancer)
  {
    this.loadBalancer = loadBalancer;
  }

  public void run()
  {
    HttpDateFormat.update();
    // maintain the load balancer on every 242nd run
    if (tickCount++ > 240)
    {
      tickCount = 0;
      loadBalancer.maintain();
    }
  }
}
