/*
 * Topic subscriber that keeps its own list of pending messages, guarded by the session's monitor.
 * addMessage is the inbound path: it tags the message with this destination and drops local
 * messages under noLocal, messages the selector rejects, and, when recovering, messages already
 * listed. A kept message goes straight to the listener if one is set; otherwise it is appended to
 * the list and waiters are woken if the connection is started. The receive methods take from the
 * head of the list and record acknowledgement state by the session's mode, and close detaches from
 * the session and empties the list.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

public class TopicSubscriber2 extends DorbevelTopicSubscriber {
  private final void initMessageList() {
    this.messages = new ArrayList();
  }

  public TopicSubscriber2(
    DorbevelTopicSession session,
    DorbevelDestination dest,
    String messageSelector,
    boolean noLocal)
    throws javax.jms.InvalidSelectorException, javax.jms.JMSException {
    super(session, dest, messageSelector, noLocal);
    this.initMessageList();
    if (messageSelector != null) {
      // A null selector leaves selector null, which lets every message through addMessage.
      this.selector = MessageSelector.compile(messageSelector);
    }
    session.unsubscribeDurable(dest.getDestinationName());
  }

  /** Adds a message to this private queue */
  void addMessage(MessageImpl message, boolean recovering) {
    // The destination is set before any filtering, so even dropped messages carry it.
    message.destination = this.destination;

    // A message whose idHigh equals this connection's handlerId counts as local.
    if (
      this.noLocal
        && message.idHigh == this.session.connection.handlerId) return;

    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + session.connection.handlerId + ": Session " + session.sessionId + ": TopicSubscriber: Added message " + message.idHigh + ':' + message.idLow);
    }
    
    if (this.selector != null
      && !this.selector.matches(message)) return;

    // The duplicate check runs only when recovering and relies on the list's contains.
    if (recovering)
      synchronized (this.session) {
        if (this.messages.contains(message))
          return;
      }

    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + session.connection.handlerId + ": Session " + session.sessionId + ": Adding message " + message.idLow + " to topic subscriber");
    }

    // The listener is read once, so a concurrent change cannot switch it partway through delivery.
    MessageListener listener = this.messageListener;
    if (listener != null) {
      try {
        message.jmsConsumer = this;
        message.session = this.session;
        // A Marker listener is recorded as unacked and called at once on this thread; any other
        // listener is passed to session.queueMessage. A JMSException from either path is ignored.
        if (listener instanceof Marker) {
          this.session.addUnacked(message, false);
          listener.onMessage(message);
        } else {
          this.session.queueMessage(message, this, listener);
        }
      } catch (javax.jms.JMSException je) {}
    } else {
      // With no listener the message is appended; waiters are notified only while the connection
      // is started.
      synchronized (this.session) {
        this.messages.add(message);

        // Only notify waiters if we're actually running
        if (this.session.connection.started) {
          this.session.notifyWaiters();
        }
      }
    }
  }

  public javax.jms.Message receive(long timeout) throws javax.jms.JMSException {
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + session.connection.handlerId + ": Session " + session.sessionId + ": Subscriber.receive: " + timeout);
    }

    if (this.closed) throw new javax.jms.IllegalStateException("consumer is closed");

    // A timeout of 0 waits without limit.
    if (timeout == 0)
      return receive();

    // Returns null if the connection does not start within the timeout.
    if (!this.session.connection.waitForStart(timeout))
      return null;

    // Absolute deadline: for example, timeout 500 at time 1000 gives 1500, and each wakeup waits
    // only the remaining time.
    long targetTime = timeout + System.currentTimeMillis();
    
    beforeReceive();

    Object mon = this.session;
    synchronized (mon) {
      while (this.messages.size() == 0) {
        if (this.session.isClosed()) return null;
        try {
          // When the remaining time is not positive, no wait happens, and the deadline check below
          // returns null.
          long millis = targetTime - System.currentTimeMillis();
          if (millis > 0) {
            this.session.awaitNotify(millis);
          }
        } catch (InterruptedException ie) {
          throw new JMSException("Interrupted");
        }
	if( targetTime < System.currentTimeMillis() )
	  return null;
      }

      // A non-null clientId2 fails the receive with a JMSException carrying that text.
      if (this.session.connection.clientId2 != null)
        throw new JMSException(this.session.connection.clientId2);

      if (this.messages.size() < 1) throw new JMSException("Closed");

      // Messages are taken in arrival order from the head of the list.
      MessageImpl message = (MessageImpl) this.messages.remove(0);
      message.jmsConsumer = this;
      message.session = this.session;

      // Outside AUTO_ACKNOWLEDGE the message is recorded as unacked. In AUTO_ACKNOWLEDGE a transacted
      // session records it as acked; otherwise it is acknowledged here only if the hook below allows it.
      if( this.session.ackMode != Session.AUTO_ACKNOWLEDGE )
         this.session.addUnacked(message, false);
      else {
        if( this.session.getTransacted() )                     
          this.session.addAcked(message);
        else {
          if( shouldAcknowledgeOnReceive() )
            this.session.acknowledgeMessage(message, true, false);
        }
      }

      return message;
    }
  }

  /**
   * Subclasses return true to acknowledge on receipt in non-transacted AUTO_ACKNOWLEDGE sessions.
   */
  protected boolean shouldAcknowledgeOnReceive() {
    return false;
  }
  
  /**
   * Waits without limit, both for the connection to start and for a message; a closed session
   * returns null, and an interrupt reports whether the session was closed.
   */
  public javax.jms.Message receive() throws javax.jms.JMSException {
    if (this.closed) throw new javax.jms.IllegalStateException("consumer is closed");

    if (!this.session.connection.waitForStart(0))
      return null;
    
    beforeReceive();
    
    Object mon = this.session;
    synchronized (mon) {
      while (this.messages.size() == 0) {
        if (this.session.closed) return null;
        try {
          this.session.awaitNotify();
        } catch (InterruptedException ie) {
          if (this.session.isClosed())
            throw new JMSException("Session closed");
          throw new JMSException("Interrupted");
        }
      }

      if (this.session.connection.clientId2 != null)
        throw new JMSException(this.session.connection.clientId2);

      if (this.messages.size() < 1) throw new JMSException("Closed");

      MessageImpl message = (MessageImpl) this.messages.remove(0);
      message.jmsConsumer = this;
      message.session = this.session;

      // Unlike the other two receive methods, this one tells addUnacked whether a listener is set.
      if( this.session.ackMode != Session.AUTO_ACKNOWLEDGE )
         this.session.addUnacked( message, this.messageListener != null );
      else {
        if( this.session.getTransacted() )
          this.session.addAcked(message);
        else {
          if( shouldAcknowledgeOnReceive() )
            this.session.acknowledgeMessage(message, true, false);
        }
      }

      return message;
    }
  }

  /**
   * Never waits on the session; an empty list returns null at once.
   */
  public javax.jms.Message receiveNoWait() throws javax.jms.JMSException {
    if (this.closed) throw new javax.jms.IllegalStateException("consumer is closed");

    if (this.session.closed) throw new javax.jms.IllegalStateException("session is closed");

    if (!this.session.connection.waitForStart(-1))
      return null;

    beforeReceive();

    Object mon = this.session;
    synchronized (mon) {
      if (this.messages.size() == 0) return null;

      MessageImpl message = (MessageImpl) this.messages.remove(0);
      message.jmsConsumer = this;
      message.session = this.session;

      if( this.session.ackMode != Session.AUTO_ACKNOWLEDGE )
         this.session.addUnacked( message, false );
      else {
        if( this.session.getTransacted() )
          this.session.addAcked(message);
        else {
          if( shouldAcknowledgeOnReceive() )
            this.session.acknowledgeMessage(message, true, false);
        }
      }
      return message;
    }
  }

  /**
   * Leaves the session's subscribers, discards undelivered messages and wakes blocked receivers
   * before the superclass close runs.
   */
  public void close() throws javax.jms.JMSException {
    synchronized (this.session) {
      this.session.subscribers.remove(this);
      this.messages.clear();
      this.session.notifyWaiters();
    }
    super.close();
  }
  
  /**
   * Hook run after the start check and before the session lock is taken; it does nothing here.
   */
  protected void beforeReceive() throws JMSException {}

  /**
   * Pending messages for this subscriber; every read and write of it happens under the session's
   * monitor.
   */
  protected List messages;
  protected MessageSelector selector;
}
