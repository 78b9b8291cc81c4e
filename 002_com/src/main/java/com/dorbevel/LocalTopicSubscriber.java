/*
 * Keeps delivered messages in a pendingMessages list that is guarded by the session's monitor.
 * addMessage filters each message by the no-local rule, the compiled selector and an optional
 * duplicate check, then either queues it or hands it to the listener. Each receive method first
 * consults the connection's awaitDelivery, calls the waitForMessages hook and takes the oldest
 * message under the session lock. A taken message is tagged with this consumer and registered with
 * the session as pending when the mode is not auto-acknowledge, or as already acknowledged in a
 * transacted auto-acknowledge session.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public
class LocalTopicSubscriber extends AbstractTopicSubscriber {
  /**
   * Works first in, first out: messages are appended at the end and removed from index 0.
   */
  protected
  List                pendingMessages = new ArrayList();

  protected MessageSelector compiledSelector;


  /**
   * Clears undelivered messages and calls session.wakeAll under the session lock so that blocked
   * receivers can return, then runs the inherited close.
   */
  public
  void close ()
    throws JMSException
  {
    synchronized (session) {
      pendingMessages.clear();
      session.wakeAll();
    }

    super.close();
  }


  /**
   * The selector is compiled once here; a null selector leaves compiledSelector null, so that
   * check passes every message. The session's durable subscription named after the destination is
   * then removed.
   */
  public
  LocalTopicSubscriber (DorbevelTopicSession session,
                        DorbevelDestination destination,
                        String sel,
                        boolean noLocal) 
    throws InvalidSelectorException, JMSException
  {
    super(session, destination, sel, noLocal);

    if (sel != null)
    {
      compiledSelector = MessageSelector.compile(sel);
    }

    session.removeDurableSubscription (destination.getName());
  }
  
  
  /**
   * Returns null instead of blocking when nothing is queued.
   */
  public
  Message receiveNoWait () throws JMSException 
  {
    if (closed)
      throw new javax.jms.IllegalStateException ("consumer is closed");
    
    if (session.closed)
      throw new javax.jms.IllegalStateException ("session is closed");

    if (!session.connection.awaitDelivery (-1))
      return null;
    
    waitForMessages();

    synchronized (session) {
      if (pendingMessages.size() == 0)
        return null;
      DorbevelMessage msg = (DorbevelMessage) pendingMessages.remove (0);
      msg.consumer = this;

      if (session.acknowledgeMode != Session.AUTO_ACKNOWLEDGE)
        session.addPendingMessage (msg);
      else if (session.getTransacted())
        session.addAcknowledgedMessage (msg);
      
      return msg;
    }
  }


  protected
  void waitForMessages ()
    throws JMSException
  {
    // do nothing
  }
  

  void addMessage (DorbevelMessage message, boolean replace) {
    // The destination is stamped before any filtering, so dropped messages carry it as well.
    message.destination = destination;
    if (JmsServer.debug) {
      System.out.println("TopicSubscriber.addMessage: " + noLocal + 
			 ", " + message.messageIdHigh + " vs " + 
			 session.connection.handlerId);
    }
    
    // with noLocal set, drop messages that came from this same handler
    if (noLocal && message.messageIdHigh == session.connection.handlerId)
      return;
    
    // also, check for a message selector
    if (compiledSelector != null) 
    {
      if (!compiledSelector.matches (message))
        return;
    }


    // if duplicates are to be filtered, drop a message that is
    // already pending
    if (replace)
      synchronized (session) {
        if (pendingMessages.contains (message))
          return;
      }

    if (JmsServer.debug) {
      System.out.println ("JMS: CLIENT: Handler " 
			  + session.connection.handlerId + ": Session "
			  + session.sessionId 
			  + ": Adding message " + message.messageId +
			  " to topic subscriber");
    }
    
    // Messages are queued when there is no listener or delivery is asynchronous, and the session
    // is woken only in synchronous mode. With a listener and synchronous delivery the message
    // skips the queue, and any JMSException from dispatchMessage is swallowed.
    if (listener == null || !session.connection.synchronousDelivery)
    {
      synchronized (session) {
        pendingMessages.add (message);
        
        if (session.connection.synchronousDelivery)
          session.wakeAll();
      }
    }
    else
    {
      // deliver directly to the listener
      try
      {
        dispatchMessage (message, false);
      }
      catch (JMSException e)
      {
      }
    }
  }

  

  /**
   * A timeout of 0 means wait with no deadline and delegates to receive(). Otherwise the deadline
   * is fixed after awaitDelivery succeeds: a timeout of 500 at time 1000 gives end_time 1500. The
   * loop then waits on the session for the remaining time and returns null once the deadline
   * passes or the session closes.
   */
  public
  Message receive (long timeout) throws JMSException 
  {
    if (JmsServer.debug) {
      System.out.println ("JMS: CLIENT: Handler " 
			  + session.connection.handlerId + ": Session "
			  + session.sessionId 
			  + ": Subscriber.receive: " + timeout);
    }
    
    if (closed)
      throw new javax.jms.IllegalStateException ("consumer is closed");

    if (timeout == 0)
      return receive ();

    if (!session.connection.awaitDelivery (timeout))
      return null;
    
    long end_time = timeout + System.currentTimeMillis();
    
    waitForMessages();
    
    synchronized (session) {
      do {
        if (pendingMessages.size() != 0) {
          // A pending connection exception is checked only when a message is available, and it is
          // thrown instead of returning that message.
          if (session.connection.pendingException != null)
            throw new JMSException (session.connection.pendingException);

          if (pendingMessages.size() < 1)
            throw new JMSException ("Closed");

          DorbevelMessage msg = (DorbevelMessage) pendingMessages.remove (0);
          msg.consumer = this;

          if (session.acknowledgeMode != Session.AUTO_ACKNOWLEDGE)
            session.addPendingMessage (msg);
          else if (session.getTransacted())
            session.addAcknowledgedMessage (msg);

          return msg;
        }

        if (session.isClosed())
          return null;
        
        try {
          long rem = end_time - System.currentTimeMillis();
          if (rem > 0)
            session.waitForMessage (rem);
        } catch (InterruptedException e) {
          throw new JMSException ("Interrupted");
        }
      } while (end_time >= System.currentTimeMillis());
      
      return null;
    }
    
  }
  

  /**
   * Blocks with no deadline until a message arrives, returning null if the session is found
   * closed. An interrupt is reported as "Session closed" when the session has closed by then, and
   * as "Interrupted" otherwise.
   */
  public
  Message receive () throws JMSException 
  {
    if (closed)
      throw new javax.jms.IllegalStateException ("consumer is closed");

    if (!session.connection.awaitDelivery (0))
      return null;
    
    waitForMessages();
    
    synchronized (session) {
      while (pendingMessages.size() == 0) {
        if (session.closed)
          return null;
        
        try {
          session.waitForMessage();
        } catch (InterruptedException e) {
          if (session.isClosed())
            throw new JMSException ("Session closed");
          
          throw new JMSException ("Interrupted");
        }
      }
      
      if (session.connection.pendingException != null)
        throw new JMSException (session.connection.pendingException);
      
      if (pendingMessages.size() < 1)
        throw new JMSException ("Closed");
      
      DorbevelMessage msg = (DorbevelMessage) pendingMessages.remove (0);
      msg.consumer = this;
      
      if (session.acknowledgeMode != Session.AUTO_ACKNOWLEDGE)
        session.addPendingMessage (msg);
      else if (session.getTransacted())
        session.addAcknowledgedMessage (msg);

      return msg;
    }
    
  }
}
