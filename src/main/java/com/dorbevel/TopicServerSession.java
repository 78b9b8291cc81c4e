/*
 * Connection consumer for one topic. It keeps its topic connection and topic, passes the selector,
 * server session pool and message count to its superclass, does nothing on close and returns the
 * inherited pool from getServerSessionPool.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopicConnection;

import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class TopicServerSession
  extends SimpleConnectionConsumer
{
  private DorbevelTopicConnection connection;
  
  private Topic topic;
  
  public void close()
  {
  }
  
  public ServerSessionPool getServerSessionPool()
  {
    return sessionPool;
  }
  
  public TopicServerSession(DorbevelTopicConnection connection, Topic topic,
    String messageSelector, ServerSessionPool sessionPool, int messagesToEnqueue)
  {
    super(messageSelector, sessionPool, messagesToEnqueue);
    this.connection = connection;
    this.topic = topic;
  }
}
