/*
 * Hands queued work on a WebSiteManager to the application server host, running as its own
 * Runnable. Under the channel's sockets lock, it calls handleRequest once for each unit by which
 * busyCount exceeds idleCount, bumping idleCount each time. It then sleeps 10 ms and repeats.
 */
package com.dorbevel;

public class QueueDrainer implements Runnable
{

  private WebSiteManager channel;

  public void run()
  {
    int counter = 0;
    ApplicationServerHost appHost = channel.getServer().getHost();

    try
    {
      while (true)
      {
        synchronized (channel.sockets)
        {
          while ((channel.busyCount - channel.idleCount > 0) && (channel.sitePoolIndex < channel.busyCount))
          {
            counter = 0;
            channel.idleCount++;
            appHost.handleRequest(channel, null);
          }

          // give up after roughly 400 idle rounds or when another drainer took over
          if (counter++ > 400 || channel.listener != this)
          {
            channel.listener = null;
            if (channel.busyCount - channel.idleCount > 0 && channel.sitePoolIndex < channel.busyCount)
            {}
            else
              return;
          }

        }
        // Sleeping outside the synchronized block leaves the sockets lock free between rounds.
        Thread.sleep(10);
      }
    }
    catch (InterruptedException e)
    {
      // Interruption ends the drainer without clearing channel.listener.
      return;
    }
  }

  public QueueDrainer(WebSiteManager channel)
  {
    this.channel = channel;
  }

}
