/*
 * Topic session that creates publishers, subscribers and temporary topics, sends outgoing messages
 * and delivers incoming ones. publishMessage stamps the destination, then either buffers the
 * message in transactedMessages for commit's sendBatch or sends it at once through the connection
 * or the temporary topic. dispatchMessage hands a message to each LocalTopicSubscriber whose topic
 * equals, or is a '/'-separated parent of, the message topic. commit, rollback and recover work on
 * the inherited pending and acknowledged message arrays under the session lock. close sets
 * closeRequested, closes snapshots of both subscriber lists outside the lock, then rolls back and
 * detaches.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelRemoteTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class DorbevelTopicSession
        extends JmsSessionBase
        implements TopicSession
{
    /**
     * Owning connection, used for sending, unsubscribing, durable subscriptions, message recovery
     * and detaching on close; getMessageStore returns it too.
     */
    public DorbevelTopicConnection connection;

    /**
     * List(LocalTopicSubscriber), the list of subscriptions that this session is
     * currently maintaining
     */
    protected List subscribers = new ArrayList();

    /**
     * Stays null until the first durable subscriber is registered; close treats null the same as
     * an empty list.
     */
    protected List durableSubscribers = null;

    /**
     * Gains an entry in createTemporaryTopic and loses it in removeTemporaryTopic.
     */
    protected List temporaryTopics = new ArrayList();

    /**
     * A null topic passes the type check and reaches TopicPublisherImpl as null; any other topic
     * must be a DorbevelDestination.
     */
    public TopicPublisher createPublisher(Topic topic)
            throws InvalidDestinationException, JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        if (topic != null && !(topic instanceof DorbevelDestination))
            throw new InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);

        TopicPublisherImpl retval = new TopicPublisherImpl(this, (DorbevelDestination)topic);
        return retval;
    }

    /**
     * Repeat calls return at once because closeRequested is set by the first call, even while that
     * call is still closing subscribers.
     */
    public void close() throws JMSException
    {
        List mySubscribers;
        List myDurableSubscribers;

        /**
         * Stage 1: Under the lock, mark the session as closing and take copies of
         * the subscriber lists.
         */
        synchronized (this)
        {
            if (closeRequested)
                return;

            closeRequested = true;

            // Snapshots let the loops below run without the lock while other threads can still
            // touch the live lists; empty lists share Collections.EMPTY_LIST instead of copying.
            mySubscribers = (subscribers.isEmpty())?Collections.EMPTY_LIST:new ArrayList( subscribers);
               // We clone the list to avoid any possibility of accidental modification
            myDurableSubscribers = (durableSubscribers != null && !durableSubscribers.isEmpty())?new ArrayList( durableSubscribers):Collections.EMPTY_LIST;
               // We clone the list to avoid any possibility of accidental modification
        }
        /*
         * Stage 2: Close all subscribers outside of the lock.
         */
        for (int i = 0; i < mySubscribers.size(); i++)
        {
            ((LocalTopicSubscriber)mySubscribers.get(i)).close();
        }

        // Durable subscribers are closed through the plain TopicSubscriber interface, since they
        // come from the connection rather than from this session.
        for (int i = 0; i < myDurableSubscribers.size(); i++)
        {
            ((TopicSubscriber)myDurableSubscribers.get(i)).close();
        }

        /**
         * Phase 3: Re-enter the lock, wake any waiting threads, roll back pending
         * transacted work and detach from the connection.
         */
        synchronized (this)
        {
            // Runs whether or not the session is already closed, so threads waiting on it are
            // woken in every case.
            wakeAll();

            if (!closed)
            {
                // rollback throws on a closed session, so it has to run here, before
                // super.close(), and only when transacted messages exist.
                if (transactedMessages != null)
                    rollback();

                super.close();
                // Detaching comes last, after pending transacted work has been put back and the
                // base session is closed.
                connection.detachSession(this);
            }
        }
    }

    /**
     * Delivers only to LocalTopicSubscribers whose topic is a DorbevelTemporaryTopic with the
     * given session id; the same message object goes to each, with its destination filled from the
     * first match if it had none. An IllegalStateException from one subscriber is swallowed so the
     * remaining subscribers still receive the message.
     */
    public synchronized void deliverToTemporarySubscribers(int sessionId, DorbevelMessage message)
    {
        if (subscribers != null)
        {
            for (int x = 0; x < subscribers.size(); x++)
            {
                AbstractTopicSubscriber subscriber = (AbstractTopicSubscriber)subscribers.get(x);

                try
                {
                    if (subscriber.getTopic() instanceof DorbevelTemporaryTopic
                            && ((DorbevelTemporaryTopic)subscriber.getTopic()).getSessionId() == sessionId
                            && subscriber instanceof LocalTopicSubscriber)
                    {
                        if (message.getJMSDestination() == null)
                            message.setJMSDestination(((LocalTopicSubscriber)subscriber).getTopic());

                        ((LocalTopicSubscriber)subscriber).addMessage(message, false);
                    }
                }
                catch (IllegalStateException ise)
                {
                }
            }
        }
    }

    /**
     * Same effect as unsubscribe: the connection removes the named durable subscription.
     */
    public void removeDurableSubscription(String name) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        connection.unsubscribe(name);
    }

    public Topic createTopic(String topic)
            throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        // Builds a new DorbevelTopic object on every call; the name is not checked against any
        // existing topic here.
        return new DorbevelTopic(topic, null);
    }

    /**
     * Transacted flag and acknowledge mode are stored by JmsSessionBase.
     */
    public DorbevelTopicSession(DorbevelTopicConnection conn, boolean transacted, int ackMode) throws JMSException
    {
        super(transacted, ackMode);

        connection = conn;
    }

    public void unsubscribe(String subscriptionId) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        // remove from storage
        connection.unsubscribe(subscriptionId);
    }

    /**
     * Non-transacted only: every pending message is dispatched again by its destination name with
     * redispatch set, which raises its delivery count. With pendingCount 3, entries 0 to 2 are
     * redelivered and the count drops to 0.
     */
    public void recover() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        if (getTransacted())
            throw new IllegalStateException("Illlegal to call recover() for sessions in transacted mode");
        synchronized (this)
        {
            for (int x = 0; x < pendingCount; x++)
                dispatchMessage(((DorbevelDestination)pendingMessages[x].destination).getName(), pendingMessages[x], true);
            pendingCount = 0;
        }
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        DorbevelTemporaryTopic retval = new DorbevelTemporaryTopic(this);
        temporaryTopics.add(retval);
        return retval;
    }

    /**
     * Discards the messages produced in the transaction, then redelivers pending messages first
     * and acknowledged ones second, resetting both counts. A message owned by a closed
     * DurableTopicSubscriber goes back to the connection as the one-element range [x, x+1); an
     * open durable subscriber gets it directly; anything else is dispatched again by topic name.
     */
    public synchronized void rollback() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        if (JmsServer.debug) System.out.println("JMS: CLIENT: Handler " + connection.handlerId + ": Session " + sessionId + ": Rollback: " + pendingCount + " " + acknowledgedCount);

        if (transactedMessages != null)
        {
            // Discard the messages produced in this transaction
            transactedMessages.clear();

            if (pendingCount > 0)
            {
                for (int x = 0; x < pendingCount; x++)
                {
                    DorbevelMessage mess = pendingMessages[x];

                    if (mess.consumer instanceof DurableTopicSubscriber)
                    {
                        if (((DurableTopicSubscriber)mess.consumer).closed)
                        {
                            /**
                             * The subscriber is closed, so hand the message back
                             * to the connection for recovery.
                             */
                            connection.recoverMessages(pendingMessages, x, x + 1, false);
                        }
                        else
                        {
                            // Counted by hand because addMessage is called directly here,
                            // bypassing dispatchMessage, which is what raises the count on
                            // redispatch.
                            mess.incrementDeliveryCount();
                            ((DurableTopicSubscriber)mess.consumer).addMessage(mess, true);
                        }
                    }
                    else
                        dispatchMessage(((DorbevelDestination)mess.destination).getName(), mess, true);
                }
                pendingCount = 0;
            }

            // Acknowledgements made inside the transaction are undone as well, so these messages
            // are redelivered just like the unacknowledged ones.
            if (acknowledgedCount > 0)
            {
                for (int x = 0; x < acknowledgedCount; x++)
                {
                    DorbevelMessage mess = acknowledgedMessages[x];

                    if (mess.consumer instanceof DurableTopicSubscriber)
                    {
                        if (((DurableTopicSubscriber)mess.consumer).closed)
                        {
                            /**
                             * The subscriber is closed, so hand the message back
                             * to the connection for recovery.
                             */
                            connection.recoverMessages(acknowledgedMessages, x, x + 1, false);
                        }
                        else
                        {
                            mess.incrementDeliveryCount();
                            ((DurableTopicSubscriber)mess.consumer).addMessage(mess, true);
                        }
                    }
                    else
                        dispatchMessage(((DorbevelDestination)mess.destination).getName(), mess, true);
                }
                acknowledgedCount = 0;
            }
        }
        else
        {
            // Reached when transactedMessages is null; the debug line above has already printed by
            // then.
            throw new IllegalStateException("This TopicSession is not transacted");
        }
    }

    /**
     * Each message goes to the destination stamped on it: temporary topics publish the instance
     * itself, with no copy, and all others go through connection.sendMessage. An IOException stops
     * the batch as a JMSException, and messages earlier in the list have already been sent.
     */
    protected void sendBatch(List messages, boolean throwExceptionsIfAny) throws JMSException
    {
        for (int x = 0; x < messages.size(); x++)
        {
            DorbevelMessage msg = (DorbevelMessage)messages.get(x);

            try
            {
                DorbevelDestination dest = (DorbevelDestination)msg.getJMSDestination();
                if (dest instanceof DorbevelTemporaryTopic)
                {
                    ((DorbevelTemporaryTopic)dest).publishMessage(msg);
                }
                else
                    connection.sendMessage(dest, msg, throwExceptionsIfAny);
            }
            catch (IOException ioe)
            {
                throw new JMSException("Disconnected");
            }
        }
    }

    public synchronized void removeTemporaryTopic(DorbevelTemporaryTopic temptop) throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        temporaryTopics.remove(temptop);
    }

    /**
     * The rollback flag lets a closed session still publish, and it is also passed on to
     * connection.sendMessage. In a transacted session the message is only buffered; otherwise a
     * temporary topic receives a copy and other destinations go through the connection.
     */
    void publishMessage(DorbevelDestination destination, DorbevelMessage msg, boolean rollback) throws JMSException
    {
        if (closed && !rollback)
            throw new IllegalStateException("session is closed");

        if (JmsServer.debug) System.out.println("Publish II: " + msg + " to " + destination);

        // Stamped before buffering, because sendBatch later reads the target back from the message
        // itself.
        msg.setJMSDestination(destination);

        if (getTransacted())
            addTransactedMessage(msg);
        else
        {
            try
            {
                if (destination instanceof DorbevelTemporaryTopic)
                {
                    ((DorbevelTemporaryTopic)destination).publishMessage(msg.copy());
                }
                else
                    connection.sendMessage(destination, msg, rollback);
            }
            catch (IOException ioe)
            {
                throw new JMSException("Disconnected");
            }
        }
    }

    /**
     * Assumes transactedMessages is non-null; publishMessage calls this only when getTransacted()
     * is true.
     */
    public void addTransactedMessage(DorbevelMessage msg)
    {
        transactedMessages.add(msg);
    }

    public AbstractConnection getMessageStore()
    {
        return connection;
    }

    /**
     * Null topic names are rejected outright, and a closed session drops the message silently.
     * Otherwise the same message instance is offered to every subscriber that matches.
     */
    public synchronized void dispatchMessage(String topicName, DorbevelMessage msg, boolean redispatch)
    {
        if (topicName == null)
        {
            throw new NullPointerException("topicName was null");
        }

        if (closed)
        {
            return;
        }

        // Counted once per dispatch call, not once per matching subscriber.
        if (redispatch)
            msg.incrementDeliveryCount();

        // Set even when no subscriber matches.
        msg.session = this;

        if (JmsServer.debug) System.out.println("TopicSession.addMessage: " + topicName + ", " + msg + " (" + subscribers + ")");

        for (int x = 0; x < subscribers.size(); x++)
        {
            LocalTopicSubscriber subscriber = (LocalTopicSubscriber)subscribers.get(x);

            if (JmsServer.debug) System.out.println("Subscriber topic: " + subscriber.destination.getName());

            // Match rule: subscriber "a/b" gets "a/b" (equal lengths) and "a/b/c" (the character
            // at index 3 is '/'), but not "a/bc", where the character at index 3 is 'c'. When the
            // message has no destination, an exact match sets the subscriber's topic and a
            // subtopic gets a new DorbevelTopic named after the message topic.
            String subTopicName = subscriber.destination.getName();

            // deliver when the subscriber's topic is the message's topic or a
            // '/'-separated parent of it (simple prefix match)
            if (topicName.startsWith(subTopicName)
                    && (subTopicName.length() == topicName.length()
                    || topicName.charAt(subTopicName.length()) == '/'))
            {
                /**
                 * Set the JMS Destination if the message does not have one yet.
                 */
                if (msg.getJMSDestination() == null)
                {
                    /**
                     * For a subtopic of the subscriber's topic, a one-off topic with the
                     * given name is made up.
                     */
                    if (topicName.equals(subscriber.destination.getName()))
                        msg.setJMSDestination(subscriber.destination);
                    else
                        msg.setJMSDestination(new DorbevelTopic(topicName, topicName));
                }

                if (JmsServer.debug) System.out.println("Adding to subscriber " + subscriber);
                // The destination is set only by the first matching subscriber, so later
                // subscribers on other parent topics see that same destination.
                subscriber.addMessage(msg, redispatch);
            }
        }
    }

    /**
     * Checks closeRequested rather than closed, so no subscriber is added once close has begun. A
     * temporary topic is accepted only from the session that created it, and remote temporary
     * topics are always refused.
     */
    public TopicSubscriber createSubscriber(Topic topic)
            throws InvalidDestinationException, JMSException
    {
        if (closeRequested)
            throw new IllegalStateException("session is closed");

        if (topic == null)
            throw new InvalidDestinationException("topic cannot be null");

        if (topic instanceof DorbevelTopic)
        {
            LocalTopicSubscriber retval = new LocalTopicSubscriber(this, (DorbevelTopic)topic, null, false);
            subscribers.add(retval);
            return retval;
        }
        else if (topic instanceof DorbevelTemporaryTopic)
        {
            if (((DorbevelTemporaryTopic)topic).session != this)
                throw new InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");

            LocalTopicSubscriber retval = new LocalTopicSubscriber(this, (DorbevelTemporaryTopic)topic, null, false);
            subscribers.add(retval);
            return retval;
        }
        else if (topic instanceof DorbevelRemoteTemporaryTopic)
            throw new InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
        else
            throw new InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);
    }

    /**
     * Same checks as the one-argument form; the selector and NoLocal flag are passed to
     * LocalTopicSubscriber unchanged.
     */
    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean NoLocal)
            throws InvalidDestinationException, InvalidSelectorException, JMSException
    {
        if (closeRequested)
            throw new IllegalStateException("session is closed");

        if (topic == null)
            throw new InvalidDestinationException("topic cannot be null");

        if (topic instanceof DorbevelTopic)
        {
            LocalTopicSubscriber retval = new LocalTopicSubscriber(this, (DorbevelTopic)topic, messageSelector, NoLocal);
            subscribers.add(retval);
            return retval;
        }
        else if (topic instanceof DorbevelTemporaryTopic)
        {
            if (((DorbevelTemporaryTopic)topic).session != this)
                throw new InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");

            LocalTopicSubscriber retval = new LocalTopicSubscriber(this, (DorbevelTemporaryTopic)topic, messageSelector, NoLocal);
            subscribers.add(retval);
            return retval;
        }
        else if (topic instanceof DorbevelRemoteTemporaryTopic)
            throw new InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
        else
            throw new InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);
    }

    /**
     * Shortcut with no selector and noLocal false.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
            throws InvalidDestinationException, JMSException
    {
        return createDurableSubscriber(topic, name, null, false);
    }

    /**
     * The connection builds the subscriber outside the session lock, so a close may start in the
     * meantime. Registration is therefore checked against closeRequested under the lock; if
     * refused, the new subscriber is closed here, because close's snapshot would not include it.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws InvalidDestinationException, InvalidSelectorException, JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        if (topic == null)
            throw new InvalidDestinationException("topic cannot be null");

        if (!(topic instanceof DorbevelTopic))
            throw new InvalidDestinationException("Not an Orion JMS topic");

        //Register with the Topic
        TopicSubscriber result = connection.createSubscriber(this, (DorbevelTopic)topic, name, messageSelector, noLocal);
        boolean refused;
        synchronized (this)
        {
            refused = closeRequested;
            if (!refused)
            {
                // Created on first use, which is why close checks it for null.
                if (durableSubscribers == null)
                    durableSubscribers = new ArrayList();
                durableSubscribers.add(result);
            }
        }
        if (refused)
        {
            result.close();
            throw new IllegalStateException("session is closed");
        }
        return result;
    }

    /**
     * Sends the buffered messages with exceptions enabled, and clears the buffer in finally, so a
     * failed send does not leave the batch to go out with the next commit. Pending messages are
     * then dispatched again with redispatch set, a null entry aborts with NullPointerException,
     * and both counts end at 0.
     */
    public synchronized void commit() throws JMSException
    {
        if (closed)
            throw new IllegalStateException("session is closed");

        if (transactedMessages != null)
        {
            try
            {
                sendBatch(transactedMessages, true);
            }
            finally
            {
                transactedMessages.clear();
            }

            if (pendingCount > 0)
            {
                for (int x = 0; x < pendingCount; x++)
                {
                    if (pendingMessages[x] == null)
                    {
                        throw new NullPointerException("unacknowledged message was null at pos " + x);
                    }
                    dispatchMessage(((DorbevelDestination)pendingMessages[x].destination).getName(), pendingMessages[x], true);
                }
                pendingCount = 0;
            }
            // Acknowledged messages need no further work on commit, so only the count is reset.
            acknowledgedCount = 0;
        }
        else
        {
            throw new IllegalStateException("This TopicSession is not transacted");
        }
    }

    public void run()
    {
    }

    /**
     * Reads closed, not closeRequested, which close() sets first.
     */
    public boolean isClosed()
    {
        return closed;
    }
}
