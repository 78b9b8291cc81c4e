/*
 * A JMS ConnectionConsumer that only records its message selector, server session pool and message
 * limit. close does nothing, and the pool is returned exactly as given.
 */
package com.dorbevel;

import javax.jms.ConnectionConsumer;
import javax.jms.ServerSessionPool;

public class SessionPoolConsumer
  implements ConnectionConsumer
{
  // Fields

  protected String messageSelector;
  protected ServerSessionPool sessionPool;
  protected int maxMessages;

  // Methods

  public void close()
  {
  }

  public SessionPoolConsumer(String messageSelector,
                             ServerSessionPool pool,
                             int max)
  {
    this.messageSelector = messageSelector;
    this.sessionPool = pool;
    this.maxMessages = max;
  }

  public ServerSessionPool getServerSessionPool()
  {
    return sessionPool;
  }
}
