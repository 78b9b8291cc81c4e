/*
 * Singleton whose methods for topic and queue connection factories, their XA forms, and topics and
 * queues each return null as the code stands, so callers get no object from it. The host, port,
 * credential and name arguments are not read.
 */
package com.dorbevel;

import java.net.InetAddress;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

public class JmsConnectionFactoryProvider {

  /**
   * Created eagerly when the class loads, so getInstance always returns this same object.
   */
  private static JmsConnectionFactoryProvider instance = new JmsConnectionFactoryProvider();
  
  public static JmsConnectionFactoryProvider getInstance(){
    return instance;
  }
  
  /**
   * Private constructor: getInstance is the only way to reach the provider.
   */
  private JmsConnectionFactoryProvider(){}
  
  public TopicConnectionFactory createTopicConnectionFactory(InetAddress host, int port,
                                                       int compress, String username,
                                                       String password){
    
    return null;
  }

  public XATopicConnectionFactory createXATopicConnectionFactory(InetAddress host, int port,
                                                       int compress, String username,
                                                       String password){
    return null;
  }

  public QueueConnectionFactory createQeueConnectionFactory(InetAddress host, int port,
                                                       String username,
                                                       String password){
    return null;
  }

  public XAQueueConnectionFactory createXAQeueConnectionFactory(InetAddress host, int port,
                                                       String username,
                                                       String password){
    
    return null;
  }
  
  public Topic createTopic(String name){
    return null;
  }

  public Queue createQueue(String name){
    return null;
  }

}
