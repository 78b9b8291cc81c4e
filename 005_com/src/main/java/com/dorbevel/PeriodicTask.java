package com.dorbevel;

import com.dorbevel.server.rmi.RMIServer;

public class PeriodicTask
  implements Runnable
{
  protected RMIServer rmiServer;
  protected int tickCount;

  public PeriodicTask(RMIServer rmiServer)
  {
    this.rmiServer = rmiServer;
  }

  public void run()
  {
    // Flush the connections only on every few ticks
    if (tickCount++ > (5))
    {
        tickCount = 0;
        rmiServer.flushConnections();
    }
  }
}
