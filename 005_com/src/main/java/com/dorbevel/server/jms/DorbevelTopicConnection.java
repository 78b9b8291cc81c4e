/*
 * Base class for topic connections. It creates topic sessions as its children and fans incoming
 * messages out to every child. Subclasses supply the transport: subscribing, sending, removing
 * durables and the run loop. notifySessions forwards a message addressed by destination name,
 * while handleTemporaryMessage forwards one addressed by temporary topic id. Both cast every child
 * to JmsTopicSession, so only such sessions may be added as children. Creating sessions or
 * consumers fails once the connection is closed.
 */
package com.dorbevel.server.jms;

import com.dorbevel.AbstractJmsSession;
import com.dorbevel.BaseConnection;
import com.dorbevel.CommandNames;
import com.dorbevel.DorbevelMessage;
import com.dorbevel.JmsServer;
import com.dorbevel.JmsTopicSession;
import com.dorbevel.TopicConnectionConsumer;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public abstract class DorbevelTopicConnection extends BaseConnection
  implements TopicConnection, CommandNames, Runnable
{
  public InetAddress host;
  public int port;
  public boolean started2;
  public String clientId2;

  public DorbevelTopicConnection(String name, InetAddress host, int port, String clientId)
    throws IOException, JMSException
  {
    super(name, clientId);
    this.started2 = false;

    this.host = host;
    this.port = port;
  }

  public synchronized void close()
    throws JMSException
  {
    // Stops the connection before the base class closes it, while holding this connection's lock
    // throughout.
    stop();
    super.close();
  }

  public void notifySessions(String destinationName, DorbevelMessage message)
  {
    if (JmsServer.debug)
    {
      System.out.println((new StringBuffer("JMS: CLIENT: Handler ")).append(this.connectionId).append(": Notify sessions of arrived message ").append(message.idLow).append(" to ").append(destinationName).toString());
    }

    AbstractJmsSession[] sessions = getChildren();
    // Every child session gets the message, with false as the third argument.
    for (int i = 0; i < sessions.length; ++i)
      ((JmsTopicSession)sessions[i]).addMessage(destinationName, message, false);
  }

  public synchronized TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    // Creating sessions and consumers after close throws IllegalStateException.
    if (this.closed) {
      throw new javax.jms.IllegalStateException("TopicConnection is closed");
    }
    JmsTopicSession session = new JmsTopicSession(this, transacted, acknowledgeMode);
    // Registering the session as a child is what lets notifySessions and handleTemporaryMessage
    // reach it.
    addChild(session);
    return session;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    if (this.closed) {
      throw new javax.jms.IllegalStateException("TopicConnection is closed");
    }
    return new TopicConnectionConsumer(this, topic, messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
  {
    if (this.closed) {
      throw new javax.jms.IllegalStateException("TopicConnection is closed");
    }
    // Builds the same TopicConnectionConsumer as createConnectionConsumer.
    return new TopicConnectionConsumer(this, topic, messageSelector, sessionPool, maxMessages);
  }

  /**
   * Unlike notifySessions, this method holds the connection lock while it routes.
   */
  public synchronized void handleTemporaryMessage(int topicId, DorbevelMessage message)
  {
    if (JmsServer.debug) {
      System.out.println((new StringBuffer("JMS: CLIENT: Handler ")).append(this.connectionId).append(": Handle temporary message: ").append(topicId).toString());
    }

    AbstractJmsSession[] sessions = getChildren();
    for (int i = 0; i < sessions.length; ++i)
      ((JmsTopicSession)sessions[i]).routeTemporaryMessage(topicId, message);
  }

  /**
   * onStart and onStop do nothing here; subclasses may override them.
   */
  public void onStart()
    throws JMSException
  {
  }

  public void onStop()
    throws JMSException
  {
  }
  /**
   * Transport-specific operations that each concrete connection must supply.
   */
  public abstract void unsubscribeDurable(String name)
    throws JMSException;

  public abstract TopicSubscriber createSubscriber(JmsTopicSession session, DorbevelTopic topic, String messageSelector, String subscriptionName, boolean noLocal)
    throws InvalidDestinationException, InvalidSelectorException, JMSException;

  public abstract void removeDurable(String name)
    throws JMSException;

  public abstract void sendMessage(DorbevelDestination destination, DorbevelMessage message, boolean persistent)
    throws IOException, JMSException;

  public abstract void sendDirect(DorbevelDestination destination, DorbevelMessage message)
    throws IOException, JMSException;

  public abstract void deleteSubscriber(String name)
    throws JMSException;

  public abstract void run();
}
