/*
 * Client side of a JMS topic connection that talks to a remote server over a socket. connect
 * lazily opens a ConnectionDelegate, links it back to this object and starts a reader thread on
 * run. That thread loops taking messages from the delegate and either hands each addressed one to
 * a ThreadPool or delivers it itself. onStart and onStop count holds: while any hold is active,
 * delivery goes through the pool, and onStart first waits out an inline delivery already in
 * progress. Sends go to the server, and a copy is passed to local sessions. Durable subscribers
 * are kept by subscription name and closed along with the connection.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class PointcastTopicClientConnection extends DorbevelTopicConnection
{
  protected String             user;
  protected String             password;
  /**
   * Subscription names queued for deletion; start removes them on the server in insertion order.
   */
  protected List               pendingSubscriptions = new ArrayList ();
  protected ThreadPool         dispatcher;

  /**
   * Null until connect succeeds and again after disconnectSession; methods that need it call
   * connect first.
   */
  ConnectionDelegate              session;

  protected Map                durableSubscribers;

  
  public PointcastTopicClientConnection(String host, java.net.InetAddress hostHint,
                                        int port, String user, String password,
                                        String clientId)
    throws java.io.IOException, JMSException
  {
    super(host,hostHint,port,clientId);
    this.user = user;
    this.password = password;
    // Opens the socket and starts the reader thread at construction, so the server is reached
    // before start is called.
    connect();
  }

  public synchronized void start()
    throws JMSException
  {
    connect();
    super.start();
    flushPendingSubscriptions();
    if (durableSubscribers != null) {
      // Wakes any thread waiting on a durable subscriber's monitor now that the connection is
      // started.
      for (Iterator i = durableSubscribers.values().iterator(); i.hasNext();) {
        Object subscriber = i.next();
        synchronized (subscriber) {
          subscriber.notifyAll();
        }
      }
    }
  }

  public void run ()
  {
    DorbevelMessage             m                 = null;
    String                         topicName         = null;
    boolean                        durable           = false;

    try
    {
      while (started2)
      {
        try
        {
          // The receive and the pendingTopic read happen under the delegate's lock, and the
          // pending fields are reset there so each topic is taken only once.
          synchronized(session)
          {
            m = session.receiveMessage();
            if((topicName = session.pendingTopic) != null)
            {
              durable = session.pendingDurable;
              session.pendingDurable = false;
              session.pendingTopic = null;
              session.pendingIndex = -1;
            }
          }
        }
        catch (InterruptedException ie)
        {
          // Interrupted: stop the reader thread.
          started2 = false;
          return;
        }
        catch(NullPointerException npe)
        {
          // Locking on a null session throws; if disconnectSession has cleared the field, the
          // reader ends quietly, otherwise the exception propagates.
          if(session == null)
          {
            return;
          }
          throw npe;
        }

        // Messages that arrive without a pending topic are not delivered.
        if (topicName != null) {
          boolean deliver = false;
          synchronized(this) {
            if (!closed ) {
              // While onStart holds are active, delivery goes to a pool created on first need in
              // the reader's thread group. Otherwise the reader delivers inline and sets
              // delivering so onStart can wait.
              if (holdCount > 0) {
                if (dispatcher == null) {
                  dispatcher = new ThreadPool(Thread.currentThread().getThreadGroup(), true);
                }
                dispatcher.launch(new MessageDelivery(this, topicName, durable, m));
              } else {
                deliver = true;
                delivering = true;
              }
            }
          }
          if (deliver) {
            // Runs outside this connection's monitor; onStart callers see delivering set and wait
            // until it is cleared below, and they are notified only if any are counted.
            deliverMessage(topicName, durable, m);
            synchronized (this) {
              delivering = false;
              if (waitingCount2 > 0)
                notifyAll();
            }
          }
          if (JmsServer.debug)
            System.out.println("JMS: CLIENT: Handler " +
                               session.handlerId + ": Received topic " +
                               "message to '" + topicName + "'");
        }

        Thread.yield();
      }
    }
    catch (JMSException je)
    {
      // A failure after the loop was already stopped is ignored; otherwise the loop stops and the
      // exception message is stored in clientId2.
      if (started2 == false)
          return;
      started2 = false;
      clientId2 = je.getMessage();
    }
  }


  public void sendMessage (DorbevelDestination destination,
                           DorbevelMessage  message, boolean retryForId)
    throws IOException, JMSException
  {
    boolean reopened = false;
    if (session == null)
    {
      // Sending on a closed connection with retryForId: closed is cleared just long enough for
      // connect to pass its check, then restored even if connect fails. The session opened this
      // way is shut down after the send.
      if (closed && retryForId)
      {
        closed = false;
        reopened = true;
        try
        {
          connect();
        }
        finally
        {
          closed = true;
        }
      }
      else
      {
        connect();
      }
    }

    try
    {
      session.sendMessage(destination, message, false);
    }
    finally
    {
      if (reopened)
      {
        started2 = false;
        disconnectSession();
      }
    }

    // Deliver a copy of the message to the local sessions as well.
    DorbevelMessage newMessage = message.copy();
    // The local copy gets a fresh id from this connection's id and the shared counter; for example
    // connection 7 with counter 42 gives (7, 42), and the counter becomes 43.
    newMessage.idHigh = connectionId;
    newMessage.idLow = ConnectionDelegate.nextId++;

    notifySessions(destination.getName(), newMessage);
  }

  public synchronized void sendDirect(DorbevelDestination destination,
                                      DorbevelMessage message)
    throws IOException, JMSException
  {
    if (session == null)
      connect();

    // An idLow of zero means no id has been assigned yet, so one is drawn; any other value is
    // kept.
    if (message.idLow == 0)
      message.idLow = ConnectionDelegate.nextId++;

    session.sendMessage(destination, message, false);
  }

  public synchronized void deleteSubscriber (String subName)
    throws JMSException
  {
    if (session == null)
      connect();

    session.deleteSubscriber(subName);
  }

  protected void connect()
    throws JMSException
  {
    // Reconnecting is refused once closed, so every method that calls connect fails with
    // IllegalStateException after close.
    if (closed)
      throw new javax.jms.IllegalStateException("TopicConnection is closed");
    
    if (session == null)
    {
      try
      {
        session = new ConnectionDelegate(new SocketTransport
          (new java.net.Socket(host, port)), user, password);
        session.topicConnection = this;
        // The connection id comes from the server session, not from a local counter.
        connectionId = session.getConnectionId();
        if (JmsServer.debug)
          System.out.println("JMS: CLIENT: Connected " + connectionId +
                             " (" + ((clientId == null) ? "unidentified" : clientId) +
                             ")");
        if (clientId != null)
        {
          session.setClientId(clientId);
        }

        // Set before the thread starts so the reader's loop condition is already true when run
        // begins.
        started2 = true;
        Thread t = new Thread(this);
        t.setName("PointcastTopicConnection");
        t.start();
      }
      catch (IOException ie)
      {
        // The IOException becomes a JMSException naming host and port, with the cause's message
        // appended when present.
        throw new JMSException("Unable to connect to JMSServer (" + host + ":" + port + ")" + ((ie.getMessage() != null)?": " + ie.getMessage():""));
      }
    }
  }

  protected void flushPendingSubscriptions()
    throws JMSException
  {
    while (pendingSubscriptions.isEmpty() == false)
    {
      // Uses session directly, which is why start calls connect first.
      session.deleteSubscriber((String)pendingSubscriptions.remove(0));
    }
  }


  public synchronized void close()
    throws JMSException
  {
    if (JmsServer.debug)
      System.out.println("JMS: CLIENT: Close TopicConnection " + connectionId);

    // A second close does nothing. The nested finally blocks shut the session down even if closing
    // subscribers or the superclass throws.
    if (closed == false)
    {
      if (dispatcher != null) {
        dispatcher.shutdown();
        dispatcher = null;
      }
      try {
        if (durableSubscribers != null) {
          Iterator i = durableSubscribers.values().iterator();
          while (i.hasNext()) {
            DurableTopicSubscriber subscriber = (DurableTopicSubscriber) i.next();
            subscriber.close();
          }
          durableSubscribers = null;
        }
      } finally {
        try
        {
          super.close();
        }
        finally
        {
          disconnectSession();
        }
      }
    }
  }

  protected void disconnectSession()
  {
    // Clearing session makes the reader's next synchronized(session) throw, which run treats as
    // the signal to stop.
    if (session != null) {
      session.shutdown();
      session = null;
    }
  }


  public synchronized javax.jms.TopicSubscriber createSubscriber
    (JmsTopicSession session, DorbevelTopic t, String subscriptionName, String messageSelector, boolean noLocal)
    throws javax.jms.InvalidDestinationException,
           javax.jms.InvalidSelectorException,
           javax.jms.JMSException
  {
    // The session parameter hides the field, so the server delegate is reached below as
    // this.session.
    if (JmsServer.debug)
      System.out.println("JMS: SERVER: Handler " + connectionId +
                         ": Session " + ((JmsSession) session).sessionId + ": Create" +
                         " pointcast durable subscriber: Topic: " +
                         t.getTopicName() + ", Name: " + subscriptionName + ", " +
                         "selector: " + messageSelector + ", no local: " + noLocal);

    connect();

    if (durableSubscribers == null)
      durableSubscribers = new java.util.HashMap();

    DurableTopicSubscriber subscriber = new DurableTopicSubscriber(session, t, messageSelector, noLocal, subscriptionName);
    // A subscriber registered earlier under the same name is replaced and closed before the server
    // subscription is created; a null selector is passed on as null rather than compiled.
    DurableTopicSubscriber previous = (DurableTopicSubscriber) durableSubscribers.put(subscriptionName,subscriber);
    if (previous != null) {
      previous.close();
    }

    this.session.createSubscription (t.getTopicName(), subscriptionName, noLocal,
        (messageSelector == null) ? null : MessageSelector.compileCached(messageSelector));
    return subscriber;
  }

  protected void registerClientId (String id)
    throws javax.jms.InvalidClientIDException,
           javax.jms.JMSException
  {
    connect();

    session.setClientId (id);
  }

  public void removeDurable (String durableId) throws javax.jms.JMSException {
    connect();

    session.removeDurable (durableId);
  }

  public ConnectionDelegate getDelegate() throws JMSException {
    // Loops because disconnectSession may clear the field between connect and the read; returning
    // a local copy means the caller never gets null.
    ConnectionDelegate session = this.session;
    while (session == null) {
      connect();
      session = this.session;
    }
    return session;
  }

  public void unsubscribeDurable (String durableId) throws javax.jms.JMSException {
    getDelegate().unsubscribeDurable(durableId);
  }

  protected void deliverMessage(String topicName, boolean durable, DorbevelMessage m) {
    // Durable messages are looked up in durableSubscribers using topicName as the key, while
    // createSubscriber fills that map by subscription name. Non-durable messages that are null are
    // dropped.
    if (durable) {
      DurableTopicSubscriber subscriber = (DurableTopicSubscriber) durableSubscribers.get(topicName);
      subscriber.addMessage(m, false);
    } else if (m != null) {
      notifySessions(topicName, m);
    }
  }

  /**
   * Count of onStart calls minus onStop calls; all three fields are read and written under this
   * connection's monitor.
   */
  protected int holdCount;
  protected boolean delivering;
  protected int waitingCount2;

  public synchronized void onStart() throws JMSException {
    // Waits until the reader finishes an inline delivery, counting itself in waitingCount2 so the
    // reader knows to notify; the count is decremented in finally even when interrupted.
    while (delivering) {
      waitingCount2++;
      try {
        wait();
      } catch (InterruptedException e) {
        throw new JMSException("Interrupted");
      } finally {
        waitingCount2--;
      }
    }
    // From here on, the reader routes messages through the dispatcher pool until holds drop back
    // to zero.
    holdCount++;
  }

  public synchronized void onStop() {
    holdCount--;
  }
}
