/*
 * Runnable that calls closeConnections on the RMI server every seventh run, counting runs in
 * runCount and resetting it to zero afterward.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIServer;

public class RmiServerMaintenanceTask implements Runnable {
   protected RMIServer applicationServer;
   protected int runCount;

   public void run() {
      if(this.runCount++ > 5) {
         this.runCount = 0;
         this.applicationServer.closeConnections();
      }

   }

   public RmiServerMaintenanceTask(RMIServer applicationServer) {
      this.applicationServer = applicationServer;
   }
}
