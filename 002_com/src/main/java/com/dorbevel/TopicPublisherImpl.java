/*
 * Publishes JMS messages to topics through the session that created it. Every publish overload
 * funnels into the one taking a topic and explicit delivery settings, filling in the default
 * destination and the inherited deliveryMode, priority and timeToLive where the caller gives none.
 * That method checks the producer is open, requires a DorbevelDestination, builds the outgoing
 * message with prepareMessage and hands it to the session's publishMessage.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A simple TopicPublisher.
 * 
 ***/

public class TopicPublisherImpl extends MessageProducerBase
  implements TopicPublisher
{
  protected DorbevelTopicSession session;
  protected DorbevelDestination destination;
  
  /**
   * Gets the Topic associated with this TopicPublisher.
   ***/
  
  public Topic getTopic ()
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException ("producer is closed");
    // Both the producer and its session must be open before the destination is returned.
    if (session.closed)
      throw new javax.jms.IllegalStateException ("session is closed");
    return (Topic) destination;
  }
  
  /**
   * Constructs a TopicPublisherImpl.
   ***/
  
  public TopicPublisherImpl (DorbevelTopicSession session,
			     DorbevelDestination destination)
  {
    this.session = session;
    this.destination = destination;
  }
  
  /**
   * Publishes a message.
   ***/
  
  public void publish (Message message)
    throws MessageFormatException, JMSException
  {
    // The default destination is cast to Topic, so a destination that is not a Topic throws
    // ClassCastException here.
    publish (
      (Topic) destination, message, deliveryMode, priority, timeToLive);
  }
  
  /**
   * Publishes a message.
   ***/
  
  public void publish (Message message, int deliveryMode, int priority,
		       long timeToLive)
    throws MessageFormatException, JMSException
  {
    // The parameters shadow the inherited defaults, so the caller's delivery settings are used
    // with the default destination.
    publish (
      (Topic) destination, message, deliveryMode, priority, timeToLive);
  }
  
  /**
   * Publishes a message to the given Topic.
   ***/
  
  public void publish (Topic topic, Message message)
    throws MessageFormatException, JMSException
  {
    publish (topic, message, deliveryMode, priority, timeToLive);
  }
  
  /**
   * Publishes a message to the given Topic.
   ***/
  
  public void publish (Topic topic, Message message, int deliveryMode, int priority,
		       long timeToLive)
    throws MessageFormatException, JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException ("producer is closed");
    // Only destinations of this provider are accepted, so the cast passed to
    // session.publishMessage cannot fail.
    if (!(topic instanceof DorbevelDestination))
      throw new InvalidDestinationException ("Not an Orion JMS destination: " + topic);
    
    if (JmsServer.debug)
      System.out.println ("JMS: CLIENT: Handler " + session.connection.handlerId +
			  ": Session " + session.sessionId + ": Publish topic message to " +
			  topic);
    
    DorbevelMessage msg =
      prepareMessage (message, topic, deliveryMode, priority, timeToLive);
    
    session.publishMessage (
      (DorbevelDestination) topic, msg, false);
  }
  
  /**
   * Reports the closed flag of the session this publisher was created with.
   */
  protected boolean isSessionClosed ()
  {
    return session.closed;
  }
}
