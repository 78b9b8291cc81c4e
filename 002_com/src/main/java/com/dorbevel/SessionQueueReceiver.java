/*
 * Receives messages from one queue through a DorbevelQueueSession, either through receive calls
 * or, once a listener is set, on a background thread. setMessageListener starts at most one
 * thread, guarded by listenerActive. run loops on the blocking receive() and passes each message
 * to deliverMessage until the listener is cleared, the consumer, session or connection closes, or
 * a JMSException ends it. Each receive variant fills in the queue as destination when a message
 * has none.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.util.ThreadPool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class SessionQueueReceiver extends MessageConsumerBase implements QueueReceiver,Runnable
{
  protected DorbevelQueueSession session;
  protected DorbevelQueue queue;
  /**
   * True while the listener thread loops; cleared on exit so a later setMessageListener can start
   * a new thread.
   */
  protected boolean listenerActive;
  
  public SessionQueueReceiver(DorbevelQueueSession session,DorbevelQueue queue,String selector)
  {
    super(selector);
    this.session=session;
    this.queue=queue;
  }

  protected boolean isSessionClosed()
  {
    return(session.closed);
  }

  protected void afterDelivery(DorbevelMessage m,boolean acknowledge)
    throws JMSException
  {
    if(acknowledge)
      m.acknowledge();
  }

  public synchronized void setMessageListener(MessageListener listener)
    throws JMSException
  {
    super.setMessageListener(listener);
    synchronized(this)
    {
      // Setting a listener while a thread already runs starts no second thread; the running loop
      // picks up the new listener.
      if(listener!=null && !listenerActive)
      {
        listenerActive=true;
        new Thread(this).start();
      }
    }
  }
  
  protected ThreadPool getThreadPool()
  {
    // A thread pool exists only for a LocalQueueConnection; any other connection gives null.
    return(session.connection instanceof LocalQueueConnection?((LocalQueueConnection)session.connection).getJmsServer().getApplicationServer().getThreadPool():null);
  }

  public Queue getQueue() throws javax.jms.IllegalStateException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("consumer is closed");
    if(session.closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return(queue);
  }

  // -- receive some messages
  
  public Message receiveNoWait() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("consumer is closed");

    // receiveNoWait passes -1 as the timeout where receive() passes 0; the last argument tells the
    // session whether a listener is set.
    DorbevelMessage ret=session.receiveMessage(queue.getQueueName(),selector,-1,false,listener!=null);

    if(ret!=null)
    {
      if(ret.getJMSDestination() == null)
        ret.setJMSDestination(queue);

      // receiveNoWait and receive(long) also dispatch to a set listener, but receive() does not,
      // because the run loop calls receive() and delivers the message itself.
      if(listener != null)
        dispatchMessage(ret,false);
    }
    
    return(ret);
  }
  
  public Message receive() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("consumer is closed");

    DorbevelMessage ret=session.receiveMessage(queue.getQueueName(),selector,0,false,listener!=null);
    if(ret!=null && ret.getJMSDestination() == null)
      ret.setJMSDestination(queue);
    return(ret);
  }
  
  public Message receive(long timeout) throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("consumer is closed");
    DorbevelMessage ret=session.receiveMessage(queue.getQueueName(),selector,timeout,false,listener!=null);
    if(JmsServer.debug)
      System.out.println("JMS: CLIENT: Handler "+session.connection.handlerId+": Session "+session.sessionId+": QueueReceiver received "+(ret==null?"null message":"message "+ret.messageId));

    if(ret!=null)
    {
      if(ret.getJMSDestination() == null)
        ret.setJMSDestination(queue);

      if(listener != null)
        dispatchMessage(ret,false);
    }    
    
    return(ret);
  }

  public void run()
  {
    try
    {
      while(true)
      {
        synchronized(this)
        {
          // -- stop when the listener is gone or the consumer, session or connection is closed
          if(listener == null || closed || session.closed || session.connection.closed)
          {
            listenerActive=false;
            break;
          }
        }
        // receive() blocks, so a close is only noticed at the top of the loop after it returns.
        DorbevelMessage msg=(DorbevelMessage)receive();
        if(msg != null)
        {
          synchronized(this)
          {
            // Delivery holds the same monitor as setMessageListener, so the listener cannot change
            // during a delivery.
            deliverMessage(msg,ThreadState.getCurrentState());
          }
        }
      }
    }
    catch(JMSException je)
    {
      synchronized(this)
      {
        listenerActive=false;
      }
      // Errors are logged only when the consumer was not closed.
      if(!closed)
        MessageStream.logError("Error receiving messageListener message",je);
    }
  }
}
