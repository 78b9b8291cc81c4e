/*
 * Declares the cluster messaging channel: sending JMS messages tagged with an id, the topic
 * session that messages are created from, the member list and the connection state.
 */
package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

public abstract interface ClusterMessenger
{
  public abstract void sendMessage(Message message, String id)
    throws JMSException;

  public abstract TopicSession getTopicSession();

  public abstract ServerIdentification[] getServerIdentifications();

  public abstract boolean isConnected();
}
