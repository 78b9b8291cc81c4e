/*
 * JMS ConnectionConsumer that only keeps its destination name, session pool and message limit.
 * close releases nothing, and the pool is the only value read back.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.ServerSessionPool;

public class SimpleConnectionConsumer
  implements ConnectionConsumer
{
  protected String destinationName;
  protected ServerSessionPool sessionPool;
  protected int maxMessages;

  public void close()
  {
  }

  public ServerSessionPool getServerSessionPool() {
    return this.sessionPool;
  }

  public SimpleConnectionConsumer(String destinationName, ServerSessionPool sessionPool, int maxMessages)
  {
    this.destinationName = destinationName;
    this.sessionPool = sessionPool;
    this.maxMessages = maxMessages;
  }
}
