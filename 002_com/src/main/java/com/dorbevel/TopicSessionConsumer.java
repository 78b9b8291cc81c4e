/*
 * Extends SessionPoolConsumer with the topic connection and topic it was made for. Those two
 * fields are only stored here, close does nothing, and getServerSessionPool returns the inherited
 * pool.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopicConnection;

import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class TopicSessionConsumer
  extends SessionPoolConsumer
{
  private DorbevelTopicConnection connection;
  private Topic topic;

  public void close() {
  }

  public TopicSessionConsumer(DorbevelTopicConnection connection, Topic topic,
			      String messageSelector,
			      ServerSessionPool pool,
			      int max)
  {
    super(messageSelector, pool, max);

    this.connection = connection;
    this.topic = topic;
  }

  public ServerSessionPool getServerSessionPool() {
    return sessionPool;
  }
}
