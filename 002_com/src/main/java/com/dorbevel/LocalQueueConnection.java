/*
 * Queue connection to a JmsServer in the same process: sending, receiving, browsing and message
 * filters act directly on the server's queue handlers. A client id is claimed by binding this
 * connection to the server's JmsClient for that id, and close() releases the binding. Messages
 * received in CLIENT_ACKNOWLEDGE mode are returned as copies linked to the server-side original,
 * which recoverMessages later rolls back or redelivers. Each instance takes a new handlerId from
 * the server, and that id becomes the messageIdHigh of every message it sends.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

public class LocalQueueConnection extends DorbevelQueueConnection
{
  private JmsServer jmsServer;
  /**
   * Set only after registerClientId succeeds; close() uses it to undo the binding.
   */
  private JmsClient connectedClient;

  /**
   * Does nothing when the server has no queue by that name.
   */
  public void removeMessageFilter(Queue queue, MessageFilter messageFilter)
    throws JMSException
  {
    DestinationBase destination = jmsServer.getQueue(queue.getQueueName());
    if (destination != null)
    {
      destination.removeMessageFilter(messageFilter);
    }
  }

  public synchronized boolean isSuspended()
  {
    return false;
  }
  public void stop()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    super.stop();
  }
  public JmsServer getJmsServer()
  {
    return jmsServer;
  }
  /**
   * Works on msgs[start] up to msgs[last - 1], so an empty range does nothing. Only copies that
   * carry a parentMessage link are touched, and the link is cleared afterwards, so recovering the
   * same copy a second time has no effect.
   */
  public synchronized void recoverMessages(DorbevelMessage[] msgs, int start, int last, boolean redeliver) throws JMSException
  {
    for (int i = start; i < last; i++)
    {
      DorbevelMessage msg = msgs[i];
      if (msg.parentMessage != null)
      {
        if (!redeliver)
        {
          msg.parentMessage.queueHandle.rollbackMessage(msg.parentMessage);
        }
        else
        {
          msg.parentMessage.queueHandle.redeliverMessage(msg.parentMessage);
        }
        msg.parentMessage = null;
      }
    }
  }
  public void removeQueue(String queueName) throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    jmsServer.getOrCreateQueue(queueName);
  }
  public String toString()
  {
    return "Local " + super.toString();
  }
  public LocalQueueConnection(JmsServer jmsServer, String clientId)
    throws JMSException, InstantiationException
  {
    // Passes the server's configured bind address and port, plus two fixed "<local>" strings, to
    // the superclass.
    super(jmsServer.getConfig3().getBindAddress(), jmsServer.getConfig3().getPort(), "<local>", "<local>", clientId);
    this.jmsServer = jmsServer;
    this.handlerId = jmsServer.nextTemporaryId();
  }
  public void start()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    super.start();
  }
  /**
   * Left empty, so the base class's handleMessage path is not used for this connection.
   */
  protected void handleMessage(JmsSessionBase session) throws JMSException
  {
  }
  public void sendMessage(DorbevelDestination queue, DorbevelMessage message, boolean close)
    throws JMSException
  {
    // A send on a closed connection is allowed only when close is true.
    if (closed && !close)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    if (JmsServer.debug)
    {
      System.out.println("Adding message to '" + queue + "' to server");
    }
    // An id of 0 means none is assigned yet, so the next value of the shared ConnectionLock
    // counter is taken under its class lock. For example, a message with id 0 sent by handler 7
    // gets that counter value as messageId and 7 as messageIdHigh.
    if (message.messageId == 0)
    {
      synchronized (ConnectionLock.class)
      {
        message.messageId = ConnectionLock.nextMessageId++;
      }
    }
    message.messageIdHigh = handlerId;
    jmsServer.sendQueueMessage(queue.getDestinationName(), message);
  }
  public QueueBrowser createBrowser(DorbevelQueueSession session, DorbevelQueue queue,
                                    MessageSelector selector)
    throws InvalidDestinationException, JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    // A missing queue is an InvalidDestinationException here, while the filter methods ignore it.
    QueueHandler qhandler = jmsServer.getQueue(queue.getQueueName());
    if (qhandler == null)
    {
      throw new InvalidDestinationException("No such queue: " + queue.getQueueName());
    }
    return new QueueBrowserImpl(queue, selector, qhandler);
  }
  /**
   * Locking the JmsClient makes the connected check and setConnection one step, so a second
   * connection claiming the same id gets InvalidClientIDException. setClientID calls this before
   * storing the id.
   */
  protected void registerClientId(String clientId)
    throws InvalidClientIDException, JMSException
  {
    JmsClient client = jmsServer.getClient(clientId);
    synchronized (client)
    {
      if (client.isConnected())
      {
        throw new InvalidClientIDException("Client '" + clientId + "' is already connected");
      }
      client.setConnection(this);
    }
    connectedClient = client;
  }
  public void close() throws JMSException
  {
    // A repeated close does nothing. The client binding is released in the finally block even if
    // super.close() throws.
    if (!closed)
    {
      try
      {
        super.close();
      }
      finally
      {
        if (connectedClient != null)
        {
          connectedClient.setConnection(null);
          connectedClient = null;
        }
      }
    }
  }
  public void addMessageFilter(Queue queue, MessageFilter messageFilter)
    throws JMSException
  {
    if (JmsServer.debug)
    {
      System.out.println("Adding messageFilter '" + messageFilter + "' to '" + queue + "'");
    }
    DestinationBase destination = jmsServer.getQueue(queue.getQueueName());
    if (destination != null)
    {
      destination.addMessageFilter(messageFilter);
    }
  }
  /**
   * Overrides the base version, so it does not wait for start(); the timeout goes straight to the
   * queue handler. The selector string is compiled on each call, and null means no selector.
   */
  public DorbevelMessage receiveMessage(String queueName, JmsSessionBase session, String selector,
                                        long timeout, byte ackMode, boolean first)
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
    DestinationBase qhandler = jmsServer.getQueue(queueName);
    if (qhandler == null)
    {
      throw new InvalidDestinationException("No such queue: " + queueName);
    }
    DorbevelMessage msg = qhandler.receive(selector == null ? null : MessageSelector.compile(selector), timeout, ackMode);
    if (msg != null)
    {
      // Callers get a copy, not the server's object. In modes other than CLIENT_ACKNOWLEDGE the
      // copy has no parent link, so recoverMessages passes over it.
      DorbevelMessage copy = msg.copy();
      if (ackMode == Session.CLIENT_ACKNOWLEDGE)
      {
        // keep the original so it can be rolled back or redelivered later
        copy.parentMessage = msg;
      }
      return copy;
    }
    return null;
  }
  public void ensureOpen() throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("QueueConnection is closed");
    }
  }
}
