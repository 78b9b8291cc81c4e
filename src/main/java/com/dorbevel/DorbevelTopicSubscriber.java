package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Topic subscriber tied to one session and destination. Its accessors throw
 * javax.jms.IllegalStateException once either the subscriber or its session is closed, checking
 * the subscriber first.
 */
public abstract class DorbevelTopicSubscriber
   extends MessageConsumerBase
   implements TopicSubscriber
{
   protected DorbevelTopicSession session;
   protected DorbevelDestination destination;
   protected boolean noLocal;

   /**
    * Gets the <CODE>NoLocal</CODE> attribute for this subscriber.
    *
    * @return  true if locally published messages are being inhibited
    *
    * @exception javax.jms.IllegalStateException  if the consumer or the session is closed
    */
   public boolean getNoLocal()
                               throws  javax.jms.IllegalStateException
   {
      if (closed)
      {
         throw new javax.jms.IllegalStateException("consumer is closed");
      }

      if (session.closed)
      {
         throw new javax.jms.IllegalStateException("session is closed");
      }

      return noLocal;
   }

   /**
    * Gets the <CODE>Topic</CODE> associated with this subscriber.
    *
    * @return  this subscriber's topic
    *
    * @exception javax.jms.IllegalStateException  if the consumer or the session is closed
    */
   public Topic getTopic()
                     throws  javax.jms.IllegalStateException
   {
      if (closed)
      {
         throw new javax.jms.IllegalStateException("consumer is closed");
      }

      if (session.closed)
      {
         throw new javax.jms.IllegalStateException("session is closed");
      }

      // Throws ClassCastException if the destination given at construction is not a Topic.
      return (Topic) destination;
   }

   public String toString()
   {
      StringBuffer output = new StringBuffer();
      output.append("Orion TopicSubscriber");

      // Selector and listener are appended only when set, so a bare subscriber prints just its
      // type name.
      if (messageSelector != null)
      {
         output.append(", " + messageSelector);
      }

      if (messageListener != null)
      {
         output.append(", listener: " + messageListener);
      }

      return output.toString();
   }

   /**
    * Supplies the session check used by the accessors inherited from MessageConsumerBase.
    */
   protected boolean isSessionClosed()
   {
      return session.closed;
   }

   protected DorbevelTopicSubscriber(DorbevelTopicSession  session,
                                     DorbevelDestination   destination,
                                     String                messageSelector,
                                     boolean               noLocal)
                              throws JMSException
   {
      // The base class keeps the selector. Only getNoLocal reads noLocal here.
      super(messageSelector);

      this.session      = session;
      this.destination  = destination; 
      this.noLocal      = noLocal;
   }
}
