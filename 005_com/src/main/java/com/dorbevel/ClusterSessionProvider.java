/*
 * Supplies the JMS topic session, sends messages with a reply-to string, and lists the cluster's
 * server identifications.
 */
package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

public interface ClusterSessionProvider
{
  public void sendMessage(Message message, String replyTo)
    throws JMSException;

  public TopicSession getTopicSession();

  public ServerIdentification[] getClusterMembers();
}
