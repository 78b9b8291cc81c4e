package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSession;

/**
 * Offers access to the messaging part of the clustering infrastructure.
 */
public interface ClusterMessenger {
  
  /**
   * Returns all known servers.
   */
  ServerIdentification[] getServers(); 
  
  /**
   * Returns if a messaging service is currently active.
   */
  boolean isEnabled();
  
  /**
   * Returns a TopicSession for creating and sending additional messages.
   */
  TopicSession getTopicSession();
  
  /**
   * Sends the message to a given group-name.
   */
  void sendMessage(Message message, String groupName) throws JMSException;
}
