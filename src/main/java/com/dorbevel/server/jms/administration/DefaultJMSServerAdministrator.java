/*
 * Exposes server administration over a JmsServer: lookups and listings wrap each QueueDestination
 * in a DefaultQueueAdministrator, and the create methods read a property map, build a destination
 * or factory config, register it on getConfig2(), store that config and only then add it to the
 * running server. The remove methods follow the same order: they pass the name to the config,
 * store it, then drop the destination from the live server. Client info is built from the server's
 * connected request handlers. Removing factories, disconnecting clients and collecting statistics
 * do nothing.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.ClientRequestHandler;
import com.dorbevel.JmsServer;
import com.dorbevel.QueueDestination;
import com.dorbevel.QueueFactoryConfig;
import com.dorbevel.TopicFactoryConfig;
import com.dorbevel.TunnelConnection;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class DefaultJMSServerAdministrator implements JMSServerAdministrator{
  /**
   * A missing queue is reported by throwing JMSException rather than by returning null, so callers
   * get either a wrapper or an exception.
   */
  public QueueAdministrator getQueue(String name)
 throws JMSException{
    QueueDestination queue = jmsServer.findQueue(name);
    if(queue == null)
      throw new JMSException("No such queue");

    return new DefaultQueueAdministrator(queue);
  }

  /**
   * Builds a new list in the server's order, with each QueueDestination wrapped in its own
   * DefaultQueueAdministrator.
   */
  public List getQueues(){
    List queues = jmsServer.getQueues();

    List result = new ArrayList();

    for(int i=0;i<queues.size();i++){
      QueueDestination queue = (QueueDestination)queues.get(i);


      result.add(new DefaultQueueAdministrator(queue));
    }

    return result;
  }

  /**
   * Reads the keys "name", "location", "persistenceFile" and "description". Only "name" is
   * required. For example, {name="orders"} gives a queue at location "orders" with a null
   * description.
   */
  public void createQueue(Map p)
   throws IOException,
          InstantiationException{
    String name = (String)p.get("name");
    String location = (String)p.get("location");
    String persistenceFile = (String)p.get("persistenceFile");
    String description = (String)p.get("description");

    if(name == null)
      throw new InstantiationException("No name specified");

    if(location == null)
      location = name;

    DorbevelQueue queue = new DorbevelQueue(name);

    queue.setLocation(location);
    queue.setDescription(description);

    // The persistence path setter is only called when the key is present.
    if(persistenceFile != null)
      queue.setPersistenceFilePath(persistenceFile);

    // The config registers and stores the queue before the live server adds it. If store() throws
    // IOException, the running server does not get the queue, although the config object has
    // already registered it.
    jmsServer.getConfig2().registerQueue(queue);
    jmsServer.getConfig2().store();
    jmsServer.addQueue(queue, true);
  }

  public void createTopic(Map p)
   throws IOException,
          InstantiationException{
    String name = (String)p.get("name");
    String location = (String)p.get("location");
    String description = (String)p.get("description");

    if(name == null)
      throw new InstantiationException("No name specified");

    if(location == null)
      location = name;

    DorbevelTopic topic = new DorbevelTopic(name);

    topic.setLocation(location);
    topic.setDescription(description);

    jmsServer.getConfig2().registerTopic(topic);
    jmsServer.getConfig2().store();
    jmsServer.addTopic(topic, true);
  }

  /**
   * The "location" key is passed to the constructor unchecked. Each other key is applied only when
   * present. "port" must be an Integer, since any other type fails the cast with
   * ClassCastException.
   */
  public void createQueueConnectionFactory(Map p)
   throws IOException,
          InstantiationException{
    String location = (String)p.get("location");
    String xaLocation = (String)p.get("xaLocation");
    String cmtLocation = (String)p.get("cmtLocation");
    String host = (String)p.get("host");
    Integer port = (Integer)p.get("port");
    String username = (String)p.get("username");
    String password = (String)p.get("password");
    String clientID = (String)p.get("clientID");

    QueueFactoryConfig factory = new QueueFactoryConfig(location);

    if(xaLocation != null)
      factory.setXaLocation(xaLocation);

    if(cmtLocation != null)
      factory.setCmtLocation(cmtLocation);

    if(host != null)
      factory.setHost(host);

    if(port != null)
      factory.setPort(port.intValue());

    if(username != null)
      factory.setUsername(username);

    if(password != null)
      factory.setPassword(password);

    if(clientID != null)
      factory.setClientId(clientID);

    jmsServer.getConfig2().registerSessionSpec(factory);
    jmsServer.getConfig2().store();
    jmsServer.addQueueConnectionFactory(factory, true);
  }

  public void createTopicConnectionFactory(Map p)
   throws IOException,
          InstantiationException{
    String location = (String)p.get("location");
    String xaLocation = (String)p.get("xaLocation");
    String cmtLocation = (String)p.get("cmtLocation");
    String host = (String)p.get("host");
    Integer port = (Integer)p.get("port");
    String username = (String)p.get("username");
    String password = (String)p.get("password");
    String clientID = (String)p.get("clientID");
    // Unlike the queue variant, the topic factory also accepts "connectionID" as a Long and sets
    // it as the factory id.
    Long connectionID = (Long)p.get("connectionID");

    TopicFactoryConfig factory = new TopicFactoryConfig(location);

    if(xaLocation != null)
      factory.setXaLocation(xaLocation);

    if(cmtLocation != null)
      factory.setCmtLocation(cmtLocation);

    if(host != null)
      factory.setHost(host);

    if(port != null)
      factory.setPort(port.intValue());

    if(username != null)
      factory.setUsername(username);

    if(password != null)
      factory.setPassword(password);

    if(clientID != null)
      factory.setClientId(clientID);

    if(connectionID != null)
      factory.setId(connectionID.longValue());

    // Topic factories are registered through registerConsumerSpec, while queue factories go
    // through registerSessionSpec. Both are then stored and added to the live server in the same
    // order.
    jmsServer.getConfig2().registerConsumerSpec(factory);
    jmsServer.getConfig2().store();
    jmsServer.addTopicConnectionFactory(factory, true);
  }

  /**
   * The config is updated and stored before the server removes the destination, so an IOException
   * from store() leaves the running queue in place.
   */
  public void removeQueue(String name)
   throws IOException{
    jmsServer.getConfig2().registerQueueName(name);
    jmsServer.getConfig2().store();
    jmsServer.removeDestination(name);
  }

  public void removeTopic(String name)
   throws IOException{
    // Topics are taken off the live server with unbindDestination rather than removeDestination.
    jmsServer.getConfig2().registerTopicName(name);
    jmsServer.getConfig2().store();
    jmsServer.unbindDestination(name);
  }

  public void removeQueueConnectionFactory(String name){
    // Removing connection factories is not supported; does nothing.
  }

  public void removeTopicConnectionFactory(String name){
    // Removing connection factories is not supported; does nothing.
  }

  public Map getStatistics(){
    return new HashMap(); // no statistics are collected
  }

  public List getClientInfo(){
    // The time is read once, so every entry's elapsed value is measured against the same instant.
    // For example, ct=61000 and a connect time of 1000 give 60000.
    long ct = System.currentTimeMillis();

    List info = new ArrayList();

    List clients = jmsServer.getClients();

    for(int i=0;i<clients.size();i++){
      ClientRequestHandler client = (ClientRequestHandler)clients.get(i);
      TunnelConnection con = client.getSocket();

      // Clients whose getSocket() is null are skipped, so the result can be shorter than the
      // client list.
      if(con != null){
        info.add(new JMSConnectionInfo(con.getAddress().getHostName(),
          client.getUser2().getName(), con.describe(), client.getConnectTime(),
          ct - client.getConnectTime()));
      }
    }

    return info;
  }

  public void disconnectClients(List connections, String info){
    // Does nothing.
  }

  /**
   * Set once by the constructor. Every method delegates to this server.
   */
  private JmsServer jmsServer;

  public DefaultJMSServerAdministrator(JmsServer server){
    this.jmsServer = server;
  }
}
