/*
 * Each run refreshes the current time used by HttpDateFormat and, after a fixed number of runs,
 * resets the balancer's core.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.loadbalancer.LoadBalancer;

public class LoadBalancerTask
   implements Runnable
{
   private int tickCount;
   private LoadBalancer balancer;

   // ------------------------------------------------------------------------
   public void run()
   {
      HttpDateFormat.updateCurrentTime();

      // reset the balancer after every 240 ticks
      if (this.tickCount++ > 240)
      {
         this.tickCount = 0;
            this.balancer.resetCore();
      }
   }

   // ------------------------------------------------------------------------

   public LoadBalancerTask(LoadBalancer balancer)
   {
      this.balancer = balancer;
   }
}
