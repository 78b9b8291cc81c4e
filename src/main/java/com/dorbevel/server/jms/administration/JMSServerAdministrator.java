/*
 * Remote interface for administering the JMS server: queue lookup and listing, creating queues,
 * topics and their connection factories from property maps, removing them, and reading statistics
 * and client connection info.
 */
package com.dorbevel.server.jms.administration;

import java.util.List;
import java.util.Map;

/**
 * Extending java.rmi.Remote is why every method declares java.rmi.RemoteException.
 */
public interface JMSServerAdministrator extends java.rmi.Remote{
  public QueueAdministrator getQueue(String name)
   throws java.rmi.RemoteException,
          javax.jms.JMSException;

  /**
   * The properties map carries the settings of the new destination under string keys. The
   * implementation shown requires "name".
   */
  public void createQueue(Map properties)
   throws java.rmi.RemoteException,
          java.io.IOException,
          InstantiationException;

  public void createTopic(Map properties)
   throws java.rmi.RemoteException,
          java.io.IOException,
          InstantiationException;

  public void createQueueConnectionFactory(Map properties)
   throws java.rmi.RemoteException,
          java.io.IOException,
          InstantiationException;

  public void createTopicConnectionFactory(Map properties)
   throws java.rmi.RemoteException,
          java.io.IOException,
          InstantiationException;

  public void removeQueue(String name)
   throws java.rmi.RemoteException,
          java.io.IOException;

  public void removeTopic(String name)
   throws java.rmi.RemoteException,
          java.io.IOException;

  public void removeQueueConnectionFactory(String name)
   throws java.rmi.RemoteException;

  public void removeTopicConnectionFactory(String name)
   throws java.rmi.RemoteException;

  public List getQueues()
   throws java.rmi.RemoteException,
          javax.jms.JMSException;


  public Map getStatistics()
   throws java.rmi.RemoteException;


  public List getClientInfo()
   throws java.rmi.RemoteException;

  /**
   * Takes entries of the kind returned by getClientInfo, plus a message string.
   */
  public void disconnectClients(List clientInfos, String info)
   throws java.rmi.RemoteException;
}
