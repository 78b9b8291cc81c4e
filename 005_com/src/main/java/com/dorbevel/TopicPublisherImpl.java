/*
 * Publishes messages to a topic through the owning session. The three shorter publish overloads
 * fill in the stored destination and the producer's default delivery mode, priority and time to
 * live where missing, and all of them end in the five-argument form. That form checks that the
 * producer is open and that the destination is one of this provider's own, converts the message
 * with prepareMessage and hands the result to the session.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TopicPublisherImpl extends AbstractMessageProducer implements TopicPublisher
{
    protected JmsTopicSession session;
    protected DorbevelDestination destination;

    public TopicPublisherImpl(JmsTopicSession session, DorbevelDestination destination)
    {
        this.session = session;
        this.destination = destination;
    }

    public Topic getTopic()
        throws JMSException
    {
        if(closed) throw new javax.jms.IllegalStateException("producer is closed");
        if(session.closed) throw new javax.jms.IllegalStateException("session is closed");

        return (Topic) destination;
    }

    public void publish(Message message)
        throws MessageFormatException, JMSException
    {
        // Casting the stored destination to Topic fails with ClassCastException if this publisher
        // was created for a destination that is not a topic.
        publish((Topic) destination,message,deliveryMode,priority,timeToLive);
    }

    public void publish(Topic destination, Message message)
        throws MessageFormatException, JMSException
    {
        publish(destination,message,deliveryMode,priority,timeToLive);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
        throws MessageFormatException, JMSException
    {
        publish((Topic)destination,message,deliveryMode,priority,timeToLive);
    }

    public void publish(Topic destination, Message message, int deliveryMode, int priority, long timeToLive)
        throws MessageFormatException, JMSException
    {
        if(closed) throw new javax.jms.IllegalStateException("producer is closed");
        // Only destinations of this provider's own class are accepted; other Topic implementations
        // are rejected before any conversion takes place.
        if(!(destination instanceof DorbevelDestination))
            throw new InvalidDestinationException("Not an Orion JMS destination: "+destination);

        if (JmsServer.debug) System.out.println("JMS: CLIENT: Handler "+session.connection.connectionId+": Session "+session.sessionId+": Publish topic message to "+destination);

        DorbevelMessage event = prepareMessage(
            message,
            destination,
            deliveryMode,
            priority,
            timeToLive);

        session.publish((DorbevelDestination)destination,event,false);
    }

    protected boolean isSessionClosed()
    {
        return session.closed;
    }
}
