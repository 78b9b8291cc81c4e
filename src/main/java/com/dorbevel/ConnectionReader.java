/*
 * Runnable that services a queue connection's delegate for as long as the connection has temporary
 * queues and is open. Each pass waits until the connection is started, then, holding the
 * delegate's lock, pumps or waits and notifies waiters if the delegate is active. A JMSException
 * ends the loop and is logged only if the connection is still open.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.JMSException;

public class ConnectionReader
  implements Runnable
{
  private DorbevelQueueConnection connection;
  
  public void run()
  {
    try
    {
      while (connection.hasTemporaryQueues() && !connection.closed)
      {
        // wait until the connection is started or closed
        while (!connection.waitForStart(0) && !connection.closed) ;

        synchronized (connection.getDelegate())
        {
          if (connection.getDelegate().active)
          {
            connection.getDelegate().pumpOrWait();
            connection.getDelegate().notifyWaiters();
          }
        }

        Thread.yield();
      }
    }
    catch (JMSException x)
    {
      if (!connection.closed)
        AbstractWireConnection.logError("Error reading connection data", x);
    }
    catch (InterruptedException x)
    {
    }
  }
  
  public ConnectionReader( DorbevelQueueConnection connection )
  {
    this.connection = connection;
  }
}
