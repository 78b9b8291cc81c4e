/*
 * Contract for a cluster node that keeps the JMS queues and topics, their consumer lists and
 * factory configs, and writes them out through store().
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;

import java.util.List;
import java.util.Map;

/**
 * JMS destinations
 */

public interface JmsDestinationStore extends ClusterNode
{
  int getPort();
  java.net.URL getRootUrl();
  void store() throws java.io.IOException;
  Map getQueues();
  Map getTopics();
  List getQueueConsumers();
  List getTopicConsumers();

  /**
   * Destinations register either as objects or by name only.
   */
  void registerQueue(DorbevelQueue eq);
  void registerTopic(DorbevelTopic et);
  void registerQueueName(String name);
  void registerTopicName(String name);
  void registerSessionSpec(QueueFactoryConfig config);
  void registerConsumerSpec(TopicFactoryConfig config);
}
