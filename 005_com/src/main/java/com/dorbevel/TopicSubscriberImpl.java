/*
 * Non-durable topic subscriber. Incoming messages arrive through addMessage, which either delivers
 * them at once to a listener or queues them for the receive methods. The queue is guarded by the
 * session's monitor, and that same monitor is what receive waits on and what addMessage and close
 * use to wake waiting threads. Each receive variant removes the oldest queued message, binds it to
 * this consumer and session, and applies the session's acknowledgement or transaction handling
 * before returning it. awaitReady and isAutoAck are hooks that subclasses can override.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

public class TopicSubscriberImpl extends AbstractTopicSubscriber
{
    /**
     * The oldest message sits at index 0. The list is guarded by synchronizing on the session, not
     * on the list itself.
     */
    protected List messageQueue = new ArrayList();
    protected MessageSelector messageSelector;

    public TopicSubscriberImpl(JmsTopicSession session, DorbevelDestination destination, String messageSelector, boolean noLocal)
        throws InvalidSelectorException, javax.jms.JMSException
    {
        super(session,destination,messageSelector,noLocal);
        // A null selector leaves messageSelector null, which addMessage treats as accepting every
        // message.
        if(messageSelector!=null)
            this.messageSelector = MessageSelector.compileCached(messageSelector);

        // Creating this subscriber makes the session drop any durable subscription stored under
        // the topic's name.
        session.dropDurableSubscription(destination.getName());
    }

    void addMessage(DorbevelMessage message, boolean dontHandleIfNotNew)
    {
        // The destination is stamped before any filtering, so even messages rejected below end up
        // carrying this subscriber's destination.
        message.destination = destination;

        // With noLocal set, messages whose idHigh equals this connection's id are dropped; a
        // connection with id 7 never receives its own messages carrying idHigh 7.
        if(noLocal && (message.idHigh == session.connection.connectionId))
            return;

        if(JmsServer.debug)
            System.out.println("JMS: CLIENT: Handler "+session.connection.connectionId+": Session "+session.sessionId+": TopicSubscriber: Added message "+message.idHigh+":"+message.idLow);

        if(messageSelector!=null &&
            !messageSelector.matches(message))
            return;

        // The duplicate check uses the list's equals-based contains, which costs one pass over the
        // queue; it is skipped when the flag is false.
        if(dontHandleIfNotNew)
        {
            if(messageQueue.contains(message))
                return;
        }

        if(JmsServer.debug)
            System.out.println("JMS: CLIENT: Handler "+session.connection.connectionId+": Session "+session.sessionId+": Adding message "+message.idLow+" to topic subscriber");

        // The listener is read once into a local, so a listener that is set or cleared
        // concurrently cannot change between the null check and the call.
        MessageListener messageListener = this.messageListener;

        if(messageListener!=null)
        {
            try
            {
                // ProxyMarker listeners are tracked for acknowledgement and then called on this
                // thread; all other listeners are handed to the session's queueMessage. A
                // JMSException here is swallowed, and the message is then not queued either.
                message.consumer = this;
                message.session = session;

                if(messageListener instanceof ProxyMarker)
                {
                    session.trackAcknowledgement(message,false);
                    messageListener.onMessage(message);
                }
                else
                    ((AbstractJmsSession) session).queueMessage(message,this,messageListener);
            }
            catch(javax.jms.JMSException e)
            {
            }
        }
        else
            synchronized(session)
            {
                // Without a listener the message is queued. Waiters are woken only while the
                // connection is started, so a message that arrives before start stays queued until
                // a later receive finds it.
                messageQueue.add(message);

                if (session.connection.started)
                    session.wakeWaiters();
            }
    }

    public Message receive(long l)
        throws JMSException
    {
        if (JmsServer.debug) System.out.println("JMS: CLIENT: Handler "+session.connection.connectionId+": Session "+session.sessionId+": Subscriber.receive: "+l);
        if (closed) throw new javax.jms.IllegalStateException("consumer is closed");

        // A timeout of 0 means no limit, so the call is delegated to the untimed receive().
        if (l == 0) return receive();

        if (! session.connection.waitForStart(l)) return null;

        // The deadline is taken only after waitForStart returns, so with l = 500 the queue wait
        // still gets up to 500 ms however long the wait for start took.
        long endTime = l + System.currentTimeMillis();

        awaitReady();

        synchronized(session)
        {
            do
            {
                if(messageQueue.size() != 0)
                {
                    // While clientId2 is set on the connection, a receive that finds a queued
                    // message fails, using that string as the exception message.
                    if (session.connection.clientId2 != null) throw new JMSException(session.connection.clientId2);
                    if(messageQueue.size()<1) throw new JMSException("Closed");

                    DorbevelMessage message = (DorbevelMessage) messageQueue.remove(0);
                    message.consumer = this;
                    message.session = session;

                    // In any mode other than auto-acknowledge, the message is tracked for later
                    // acknowledgement. In auto mode on a transacted session, it is enlisted in the
                    // transaction. Otherwise it is acknowledged at once only when isAutoAck
                    // returns true.
                    if(session.acknowledgeMode!=Session.AUTO_ACKNOWLEDGE)
                        session.trackAcknowledgement(message,false);
                    else if(session.getTransacted())
                        session.addTransactionMessage(message);
                    else if(isAutoAck())
                        session.acknowledgeTracked(message,true,false);

                    return message;
                }
                else
                {
                    //
                    // do not wait if session is closed
                    //
                    if (session.isClosed())
                    {
                        return null;
                    }

                    try
                    {
                        // The remaining time is recomputed on every pass, because a wakeup does
                        // not guarantee that this queue has gained a message.
                        long waitTime = endTime - System.currentTimeMillis();

                        if(waitTime > 0)
                        {
                            session.awaitWakeup(waitTime);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        throw new JMSException("Interrupted");
                    }
                }
            }
            while (endTime >= System.currentTimeMillis());
        }

        // Reached when the deadline passes and the queue is still empty.
        return null;
    }

    protected boolean isAutoAck()
    {
        // Returning false means receives on an auto-acknowledge, non-transacted session do not
        // acknowledge the message immediately; subclasses can override this.
        return false;
    }

    public Message receive()
        throws JMSException
    {
        if(closed) throw new javax.jms.IllegalStateException("consumer is closed");

        // The untimed receive passes 0 to waitForStart; receiveNoWait passes -1.
        if (! session.connection.waitForStart(0)) return null;

        awaitReady();

        synchronized(session)
        {
            // The queue is re-checked after every wakeup, and a closed session ends the wait by
            // returning null.
            while(messageQueue.size() == 0)
            {
                if(session.closed)
                {
                    return null;
                }

                try
                {
                    session.awaitWakeup();
                }
                catch(InterruptedException e)
                {
                    // An interrupt that arrives while the session is closing is reported as a
                    // closed session rather than as a plain interrupt.
                    if(session.isClosed()) throw new JMSException("Session closed");

                    throw new JMSException("Interrupted");
                }
            }

            if (session.connection.clientId2 != null)
                throw new JMSException(session.connection.clientId2);

            if (messageQueue.size() < 1)
                throw new JMSException("Closed");

            DorbevelMessage message = (DorbevelMessage) messageQueue.remove(0);
            message.consumer = this;
            message.session = session;

            if(session.acknowledgeMode!=Session.AUTO_ACKNOWLEDGE)
                session.trackAcknowledgement(message,messageListener!=null);
            else if(session.getTransacted())
                session.addTransactionMessage(message);
            else if(isAutoAck())
                session.acknowledgeTracked(message,true,false);

            return message;
        }
    }

    public Message receiveNoWait()
        throws JMSException
    {
        if(closed) throw new javax.jms.IllegalStateException("consumer is closed");
        if(session.closed) throw new javax.jms.IllegalStateException("session is closed");

        if (! session.connection.waitForStart(-1)) return null;

        awaitReady();

        synchronized(session)
        {
            // This method never waits for messages; an empty queue returns null at once.
            if(messageQueue.size() == 0)
                return null;

            DorbevelMessage message = (DorbevelMessage) messageQueue.remove(0);
            message.consumer = this;
            message.session = session;

            if(session.acknowledgeMode!=Session.AUTO_ACKNOWLEDGE)
                session.trackAcknowledgement(message,false);
            else if(session.getTransacted())
                session.addTransactionMessage(message);
            else if(isAutoAck())
                session.acknowledgeTracked(message,true,false);

            return message;
        }
    }

    public void close()
        throws JMSException
    {
        // Clearing the queue and waking waiters under the session lock lets blocked receive calls
        // re-check the queue before the base close runs.
        synchronized(session)
        {
            messageQueue.clear();
            session.wakeWaiters();
        }
        super.close();
    }

    /**
     * Empty hook that each receive calls before taking the session lock; subclasses override it to
     * block until they are ready.
     */
    protected void awaitReady()
        throws JMSException
    {
    }
}
