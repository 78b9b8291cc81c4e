/*
 * JMS queue receiver that pulls messages through its session. Its three receive methods differ in
 * the timeout they pass: 0 for receive, the caller's value for receive(long), and -1 for
 * receiveNoWait. A returned message with no destination is given this queue. Setting a listener
 * starts a thread that runs run. That thread keeps receiving and hands each message, with the
 * listener, to session.queueMessage until the listener is null, the consumer, session or
 * connection is closed, a receive returns null, or a JMSException occurs.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class QueueReceiver2 
  extends MessageConsumerBase 
  implements javax.jms.QueueReceiver, Runnable
{
  public javax.jms.Queue getQueue() throws javax.jms.IllegalStateException {
    // Unlike the receive methods, this also fails when only the session is closed.
    if( closed ) throw new javax.jms.IllegalStateException("consumer is closed");

    if( session.closed ) throw new javax.jms.IllegalStateException( "session is closed");

    return this.queue;
  }

  public javax.jms.Message receive() throws javax.jms.JMSException {
    if( closed ) throw new javax.jms.IllegalStateException("consumer is closed");

    // The last argument tells the session whether a listener is set.
    Message message =
      this.session.receiveMessage(this.queue.getQueueName(),
                                  this.messageSelector, 0, false, messageListener!=null);
    // An existing destination is kept; only a missing one is set to this queue.
    if( message != null && message.getJMSDestination() == null ) 
      message.setJMSDestination( queue );
    
    return message;
  }

  public javax.jms.Message receive(long timeout) throws javax.jms.JMSException {
    if( closed )
      throw new javax.jms.IllegalStateException("consumer is closed");
    
    Message message =
      this.session.receiveMessage(this.queue.getQueueName(), this.messageSelector, timeout, false, this.messageListener!=null);

    if( JmsServer.debug ) {
      System.out.println("JMS: CLIENT: Handler " + session.connection.handlerId + ": Session " + session.sessionId + ": QueueReceiver received " + ( message==null ? "null message" : "message " + ((MessageImpl)message).idLow ));
    }
    
    if( message != null && message.getJMSDestination() == null )
      message.setJMSDestination( queue );

    return message;
  }
  
  public javax.jms.Message receiveNoWait() throws javax.jms.JMSException {
    if( closed )
      throw new javax.jms.IllegalStateException("consumer is closed");
    
    Message message =
      this.session.receiveMessage(this.queue.getQueueName(),
                                  this.messageSelector, -1, false, messageListener!=null);

    if( message != null && message.getJMSDestination() == null ) 
      message.setJMSDestination( queue );
    
    return message;
  }

  protected boolean isSessionClosed() {
    return this.session.closed;
  }

  public void run() {
    try {
      while(true) {
        MessageListener listener;
        // The listener is read under the same monitor that setMessageListener holds, so each pass
        // sees the stop conditions and the listener together.
        synchronized(this) {
          if( messageListener == null ||
              closed ||
              session.closed ||
              session.connection.closed ) {
            running = false;
            return;
          }
          listener = messageListener;
        }
        // Blocks with timeout 0; a null result ends the loop.
        MessageImpl message = (MessageImpl)receive();
        if( message == null ) break;
        session.queueMessage( message, this, listener );
      }
    } catch( JMSException jmse ) {
      // Errors are logged only while neither the consumer nor the session is closed, so a close
      // that breaks a blocked receive ends the thread silently.
      if( !closed && !session.closed ) 
        AbstractWireConnection.logError("Error receiving messageListener message", jmse );
    }
    // A thread that ends on an error or a null message lets the next listener start another.
    synchronized(this) {
      running = false;
    }
  }

  public synchronized void setMessageListener( MessageListener l ) throws JMSException
  {
    super.setMessageListener( l );

    synchronized(this) {
      // The running flag stops a second thread from starting while one is active; an active thread
      // picks up a replaced listener on its next pass.
      if( l != null && !running ) {
        running = true;
        new Thread( this ).start();
      }
    }
  }

  public QueueReceiver2( QueueSessionImpl session, DorbevelQueue queue, String messageSelector ) {
    super( messageSelector );
    this.session = session;
    this.queue = queue;
  }
  
  protected QueueSessionImpl session;
  protected DorbevelQueue queue;
  protected boolean running;
}
