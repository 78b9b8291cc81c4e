/*
 * Publishes JMS messages to topics through its DorbevelTopicSession. Every send and publish
 * overload funnels into the five-argument publish, filling in the default topic and the producer's
 * delivery mode, priority and time to live where the caller gives none. That method checks that
 * the producer is open and the topic is a DorbevelDestination, builds a MessageImpl with
 * prepareMessage, and hands it to the session.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class DorbevelTopicPublisher extends BaseMessageProducer
        implements TopicPublisher {


    /**
     * Returns the default topic, so it throws once the producer or its session is closed.
     */
    public Destination getDestination() throws JMSException {
        return getTopic();
    }

    public void send(Message message) throws JMSException {
        publish(message);
    }

    public void send(Message message, int mode, int prio, long ttl) throws JMSException {
        publish(message, mode, prio, ttl);
    }

    /**
     * The cast to Topic throws ClassCastException if a Destination that is not a Topic is passed.
     */
    public void send(Destination topic, Message message) throws JMSException {
        publish((Topic) topic, message);
    }

    public void send(Destination topic, Message message, int mode, int prio, long ttl) throws JMSException {
        publish((Topic) topic, message, mode, prio, ttl);
    }

    public Topic getTopic()
            throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        if (sessionImpl.closed)
            throw new javax.jms.IllegalStateException("session is closed");
        else
            return (Topic) destination;
    }

    public void publish(Message message)
            throws MessageFormatException, JMSException {
        // Uses the default topic and the current settings held in the base class fields.
        publish((Topic) destination, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic message_topic, Message message)
            throws MessageFormatException, JMSException {
        publish(message_topic, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Message message, int mode, int prio, long ttl)
            throws MessageFormatException, JMSException {
        publish((Topic) destination, message, mode, prio, ttl);
    }

    /**
     * The destination must be an DorbevelDestination; anything else raises
     * InvalidDestinationException before the message is touched.
     */
    public void publish(Topic message_topic, Message message, int mode, int prio, long ttl)
            throws MessageFormatException, JMSException {
        // A closed producer is rejected before the topic is validated.
        if (closed)
            throw new javax.jms.IllegalStateException("producer is closed");
        // A null topic fails this test too, including when the default destination is null.
        if (!(message_topic instanceof DorbevelDestination))
            throw new InvalidDestinationException((new StringBuffer("Not an Orion JMS destination: ")).append(message_topic).toString());
        // Debug tracing names the connection handler, the session and the target topic.
        if (JmsServer.debug)
            System.out.println((new StringBuffer("JMS: CLIENT: Handler ")).append(sessionImpl.connection.handlerId).append(": Session ").append(sessionImpl.sessionId).append(": Publish topic message to ").append(message_topic).toString());
        MessageImpl messageImpl = prepareMessage(message, message_topic, mode, prio, ttl);
        sessionImpl.publishMessage((DorbevelDestination) message_topic, messageImpl, false);
    }

    /**
     * Lets the base class accessors refuse use after the session closes.
     */
    protected boolean isSessionClosed() {
        return sessionImpl.closed;
    }

    /**
     * The destination given here becomes the topic used by the overloads that take no topic.
     */
    public DorbevelTopicPublisher(DorbevelTopicSession session, DorbevelDestination dest) {
        sessionImpl = session;
        destination = dest;
    }

    protected DorbevelTopicSession sessionImpl;
    protected DorbevelDestination destination;
}
