/*
 * Holds the JMS producer settings shared by concrete senders and stamps outgoing messages with
 * them. Each getter and setter first rejects use after close(), then after the subclass reports
 * its session closed through isSessionClosed. The send path calls prepareMessage with an explicit
 * delivery mode, priority and time-to-live. It sets destination, id, timestamp and expiration and
 * returns a DorbevelMessage, converting other Message implementations with
 * DorbevelMessage.fromMessage once they are stamped. Message ids come from the static counter
 * ConnectionLock.nextId.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public abstract class MessageProducerBase implements MessageProducer
{
  /**
   * Defaults: persistent delivery, the JMS default priority, and a timeToLive of 0, which
   * prepareMessage turns into an expiration of 0.
   */
  protected int deliveryMode=DeliveryMode.PERSISTENT;
  protected int priority=Message.DEFAULT_PRIORITY;
  protected long timeToLive;
  protected boolean disableMessageId;
  protected boolean disableTimestamp;
  /**
   * Set only by close(); no method clears it.
   */
  protected boolean closed;

  public void close()
  {
    closed=true;
  }

  public void setDeliveryMode(int deliveryMode) throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    if(deliveryMode!=DeliveryMode.PERSISTENT && deliveryMode!=DeliveryMode.NON_PERSISTENT)
      throw new IllegalArgumentException("mode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT");
    this.deliveryMode=deliveryMode;
  }

  public int getDeliveryMode() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    return(deliveryMode);
  }

  public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
    throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");

    this.disableTimestamp=disableMessageTimestamp;
  }

  public boolean getDisableMessageTimestamp() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    return(disableTimestamp);
  }

  public void setDisableMessageID(boolean disableMessageId)
    throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    this.disableMessageId=disableMessageId;
  }

  public boolean getDisableMessageID() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    return(disableMessageId);
  }

  public void setPriority(int priority) throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    // Stored without a range check, unlike the delivery mode.
    this.priority=priority;
  }

  public int getPriority() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    return(priority);
  }

  public void setTimeToLive(long timeToLive) throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    this.timeToLive=timeToLive;
  }

  public long getTimeToLive() throws JMSException
  {
    if(closed)
      throw new javax.jms.IllegalStateException("producer is closed");
    if(isSessionClosed())
      throw new javax.jms.IllegalStateException("session is closed");
    return(timeToLive);
  }

  /**
   * The subclass reports whether its owning session is closed; the producer-closed check runs
   * first, so its error message wins when both are closed.
   */
  protected abstract boolean isSessionClosed();

  protected DorbevelMessage prepareMessage(Message message,Destination destination,int deliveryMode,int priority,long timeToLive) throws JMSException
  {
    DorbevelMessage msg;
    // 0 is neither DeliveryMode.PERSISTENT nor NON_PERSISTENT.
    if(deliveryMode==0)
      throw new IllegalArgumentException("deliveryMode was 0");

    if(message instanceof DorbevelMessage)
    {
      msg=(DorbevelMessage)message;
      msg.destination=(DorbevelDestination)destination;
      // With ids disabled the internal message gets id 0.
      if(!disableMessageId)
        msg.messageId=ConnectionLock.nextId++;
      else
        msg.messageId=0;

      if(!disableTimestamp)
        msg.timestamp=System.currentTimeMillis();
      
      // Expiration is the send time plus ttl, for example timestamp 1000 and ttl 500 give 1500.
      // With timestamps disabled the current time is used, so expiry still counts from the send. A
      // ttl of 0 or less gives 0.
      if(timeToLive>0)
      {
        long timestamp;
        if(disableTimestamp)
          timestamp=System.currentTimeMillis();
        else
          timestamp=msg.timestamp;
      
        msg.setJMSExpiration(timestamp+timeToLive);
      }
      else
        msg.setJMSExpiration(0);
      
      msg.setJMSPriority(priority);
      msg.setJMSDeliveryMode(deliveryMode);
    }
    else
    {
      message.setJMSDestination(destination);
      message.setJMSPriority(priority);

      if(!disableTimestamp)
        message.setJMSTimestamp(System.currentTimeMillis());

      // For other Message implementations any nonzero ttl, negative included, sets an expiration;
      // only 0 yields none.
      if(timeToLive!=0)
      {
        long timestamp;
        if(disableTimestamp)
          timestamp=System.currentTimeMillis();
        else
          timestamp=message.getJMSTimestamp();
      
        message.setJMSExpiration(timestamp+timeToLive);
      }
      else
        message.setJMSExpiration(0);

      if(!disableMessageId)
        message.setJMSMessageID("ID:"+(ConnectionLock.nextId++));

      message.setJMSDeliveryMode(deliveryMode);

      // convert to the internal message type
      msg=DorbevelMessage.fromMessage(message);
    }

    return(msg);
  }
}
