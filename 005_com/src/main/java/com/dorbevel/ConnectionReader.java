/*
 * Runs a reader loop for a queue connection. While the connection has temporary queues and is not
 * closed, it waits for start, then reads and delivers data on the delegate under the delegate's
 * lock, yielding between rounds.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.JMSException;

public class ConnectionReader
implements Runnable {
  private DorbevelQueueConnection connection;

  public ConnectionReader(DorbevelQueueConnection connection)
  {
    this.connection = connection;
  }

  public void run()
  {
    try
    {
      while (connection.hasTemporaryQueues() && !connection.closed)
      {
        while (!connection.waitForStart(0) && !connection.closed) {

        }

        // Holding the delegate's lock keeps the started2 check, readData and deliverData together
        // as one step for other code that locks the same object.
        synchronized (connection.getDelegate())
        {
          if (connection.getDelegate().started2)
          {
            connection.getDelegate().readData();
            connection.getDelegate().deliverData();
          }
        }

        Thread.yield();
      }
    }
    catch (JMSException e)
    {
      // A failure after the connection has closed ends the loop silently; only failures while it
      // is open are logged.
      if (! connection.closed)
        AbstractStringTableStream.logOnMessageError("Error reading connection data", e);
    }
    catch (InterruptedException e) { }
  }
}
