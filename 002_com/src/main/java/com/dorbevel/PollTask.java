/*
 * Runnable that calls host.refreshConnections on every seventh run: counts 0 to 5 do nothing,
 * count 6 refreshes and resets the count to 0.
 */
package com.dorbevel;

public class PollTask implements Runnable
{
  protected RmiServer host;
  protected int pollCount;

  public void run()
  {
    if (pollCount++ > 5)
    {
      pollCount = 0;
      host.refreshConnections();
    }
  }

  public PollTask(RmiServer _host)
  {
    host = _host;
  }
}
