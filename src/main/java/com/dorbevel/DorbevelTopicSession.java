/*
 * Client-side JMS topic session. It creates publishers, subscribers, durable subscribers and
 * temporary topics, and fans incoming messages out to local subscribers by topic-name prefix. A
 * published message goes to the connection, goes straight to a temporary topic, or, when
 * transacted, waits in transactedMessages until commit sends it. Received messages sit in the
 * inherited unacked and acked arrays. acknowledgeMessage, commit, rollback and recover move them
 * between these arrays or redeliver them. Most state changes hold the session monitor, and close
 * copies the subscriber lists so it can close the subscribers outside that lock.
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
import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Implementation of the JMS TopicSession interface
 */

public class DorbevelTopicSession extends AbstractJmsSession
    implements
        TopicSession {

    /**
     * Owning connection. It is used for sending, forwarding redelivered messages, creating durable
     * subscribers, unregistering, and the onStart/onStop pair around commit.
     */
    public DorbevelTopicConnection connection;
    /**
     * Holds the TopicSubscriber2 instances made by createSubscriber. addMessage and close cast
     * every entry to TopicSubscriber2. It is created in initialize and never null afterwards.
     */
    protected List subscribers;
    /**
     * Null until the first durable subscriber is created; createDurableSubscriber allocates it
     * lazily under the session lock.
     */
    protected List durableSubscribers;

    /**
     * Temporary topics created by this session; removeTemporaryTopic drops entries from it.
     */
    protected List temporaryTopics;

    /**
     * rollback
     *
     * @throws JMSException
     */
    public synchronized void rollback() throws JMSException {
        // Rolling back a closed session is refused. This is why close rolls back before
        // super.close.
        if (closed) {
            throw new IllegalStateException("session is closed");
        }

        if (JmsServer.debug) {
            System.out.println("JMS: CLIENT: Handler " + this.connection.handlerId +
                               ": Session " + sessionId + ": Rollback: " +
                               this.unackedCount + ' ' + this.ackedCount);
        }

        // A non-null transactedMessages is what marks the session as transacted here, as in
        // commit. Messages published in the transaction are simply discarded.
        if (transactedMessages != null) {
            transactedMessages.clear();

            // Each unacknowledged message goes back to a consumer. An open durable subscriber gets
            // it marked redelivered, a closed one has it forwarded through the connection, and
            // anything else goes through addMessage by destination name.
            if (this.unackedCount > 0) {
                for (int i = 0; i < this.unackedCount; i++) {
                    MessageImpl m = this.unackedMessages[i];

                    if(m.jmsConsumer instanceof DurableTopicSubscriber) {
                        if (((DurableTopicSubscriber)m.jmsConsumer).closed) {
                            this.connection.forwardMessages(this.unackedMessages, i, i+1, false);
                        }
                        else {
                            m.markRedelivered();
                            ((DurableTopicSubscriber)m.jmsConsumer).addMessage(m, true);
                        }
                    }
                    else
                        addMessage(((DorbevelDestination) m.destination).
                               getDestinationName(), m, true);
                }

                // All unacked messages have been handed back, so the list is emptied.
                this.unackedCount = 0;
            }

            // Messages acknowledged inside the transaction are held in ackedMessages. Since the
            // transaction did not commit, they are redelivered as well.
            if (this.ackedCount > 0) {
                this.redeliver(this.ackedMessages, 0, this.ackedCount);
                this.ackedCount=0;
            }

        } else {
            throw new IllegalStateException(
                    "This TopicSession is not transacted");
        }
    }

    /**
     * Redelivers messages[start] up to but excluding messages[end]; for example (arr, 2, 3)
     * handles only arr[2]. Open consumers get the message back marked redelivered. A closed
     * durable subscriber has it forwarded by the connection, and a closed TopicConsumer passes it
     * to its registry's deliver.
     */
    protected void redeliver(MessageImpl[] messages, int start, int end)
        throws JMSException {
        for (int i = start; i < end; i++) {
            MessageImpl m2 = messages[i];

            if(m2.jmsConsumer instanceof DurableTopicSubscriber) {
                if (((DurableTopicSubscriber)m2.jmsConsumer).closed) {
                    // The range i to i+1 forwards just this one message.
                    this.connection.forwardMessages(messages, i, i+1, false);
                }
                else {
                    m2.markRedelivered();
                    ((DurableTopicSubscriber)m2.jmsConsumer).addMessage(m2, true);

                }
            }
            else if (m2.jmsConsumer instanceof TopicConsumer) {
                // A closed TopicConsumer cannot take the message itself.
                if (((TopicConsumer)m2.jmsConsumer).closed)
                    ((TopicConsumer)m2.jmsConsumer).getRegistry().deliver(messages[i]);
                else {
                    m2.markRedelivered();
                    ((TopicConsumer)m2.jmsConsumer).addMessage(m2, true);
                }
            }
            else
                addMessage(((DorbevelDestination) m2.destination).
                           getDestinationName(), m2, true);
        }
    }

    /**
     * Handles six cases. If not defaulted, redeliver=false redelivers just the matching message
     * and redeliver=true redelivers all of them. If defaulted and transacted, the matching
     * message, or all with redeliver, moves to the acked list. If defaulted and not transacted,
     * the matching message, or all with redeliver, is just dropped.
     */
    public synchronized void acknowledgeMessage(MessageImpl message, boolean defaulted, boolean redeliver)
        throws JMSException {
        if (!defaulted) {
            if (!redeliver) {
                if (JmsServer.debug) {
                    System.out.println(
                            "JMS: CLIENT: TopicSession rolling back specific message (" +
                            this.unackedCount + ')');
                }

                for (int i = 0; i < this.unackedCount; i++) {
                    MessageImpl m2 = this.unackedMessages[i];

                    // Messages are matched by their idLow/idHigh pair, not by reference.
                    if (m2.idLow == message.idLow &&
                        m2.idHigh == message.idHigh) {
                        this.redeliver(this.unackedMessages, i, i + 1);
                        // Later entries shift left one slot to close the gap. For example, with a
                        // count of 4 and a match at 1, entries 2..3 move to 1..2 and the count
                        // becomes 3.
                        System.arraycopy(this.unackedMessages, i + 1, this.unackedMessages, i,
                                         this.unackedCount - (i + 1));
                        this.unackedCount--;
                    }
                }
            }
            else {
                // Every unacked message is redelivered and then the list is emptied.
                this.redeliver(this.unackedMessages, 0, this.unackedCount);
                this.unackedCount = 0;
            }
        } else {
            // In a transacted session an acknowledgement is only recorded through addAcked.
            // rollback can then redeliver it, and commit just resets ackedCount.
            if (getTransacted()) {
                if (redeliver) {
                    // acknowledge all
                    for (int i=0; i<this.unackedCount; i++) {
                        this.addAcked(this.unackedMessages[i]);
                    }

                    this.unackedCount = 0;
                }
                else {
                    for (int i=0; i<this.unackedCount; i++) {
                        MessageImpl m2 = this.unackedMessages[i];

                        if (m2.idLow == message.idLow && m2.idHigh == message.idHigh) {
                            this.addAcked(this.unackedMessages[i]);
                            System.arraycopy(this.unackedMessages, i + 1, this.unackedMessages, i,
                                             this.unackedCount - (i + 1));
                            this.unackedCount--;
                        }
                    }
                }
            } else if (!redeliver) {
                // Outside a transaction the matching message is simply removed. With redeliver
                // set, the branch below discards the whole unacked list.
                for (int i = 0; i < this.unackedCount; i++) {
                    MessageImpl m2 = this.unackedMessages[i];

                    if (m2.idLow == message.idLow &&
                        m2.idHigh == message.idHigh) {
                        System.arraycopy(this.unackedMessages, i + 1, this.unackedMessages, i,
                                         this.unackedCount - (i + 1));
                        this.unackedCount--;
                    }
                }
            }
            else
                this.unackedCount=0;
        }
    }

    /**
     * commit
     *
     * @throws JMSException
     */
    public void commit() throws JMSException {
        // onStart is called before the session lock is taken, and onStop in the finally block, so
        // onStop runs even when commit throws.
        this.connection.onStart();
        try {
            synchronized (this) {
                if (closed) {
                    throw new IllegalStateException("session is closed");
                }
                // Only a transacted session has a transaction list to commit.
                if (transactedMessages == null) {
                        throw new IllegalStateException(
                                "This TopicSession is not transacted");
                }
                else {
                    // Send the transacted messages to their destinations.

                    try {
                        // The list is cleared even when a send fails partway. Messages after the
                        // failing one are then discarded, not kept for a retry.
                        this.commitMessages(this.transactedMessages, true);
                    }
                    finally {
                        this.transactedMessages.clear();
                    }

                    // then messages that the user has received previously are
                    // added to the corresponding consumers again.
                    if (this.unackedCount > 0) {
                        // Each message goes through addMessage by destination name with
                        // redelivered true. It is marked redelivered and offered to every
                        // subscriber whose topic matches.
                        for (int i = 0; i < this.unackedCount; i++) {
                            // Every slot below unackedCount is expected to hold a message; a null
                            // one is reported with its index.
                            if (this.unackedMessages[i] == null)
                                throw new NullPointerException(
                                        "unacknowledged message was null at pos " +
                                        i);
                                addMessage(((DorbevelDestination)this.unackedMessages[i].
                                        destination).getDestinationName(),
                                       this.unackedMessages[i], true);

                        }
                        this.unackedCount = 0;
                    }

                    // Acknowledgements made in the transaction become final, so they are no longer
                    // kept for a rollback.
                    this.ackedCount = 0;
                }
            }
        }
        finally {
            this.connection.onStop();
        }
    }

    /**
     * Sends each message in list order. A temporary-topic destination gets the message directly;
     * any other goes to the connection with the transacted flag. An IOException stops the loop at
     * that message and becomes a JMSException.
     */
    protected void commitMessages(List l, boolean transacted) throws JMSException {
        for (int i = 0; i < l.size(); i++) {
            MessageImpl message = (MessageImpl)l.get(i);

            try {
                DorbevelDestination destination = (DorbevelDestination)message.getJMSDestination();

                if(destination instanceof DorbevelTemporaryTopic) {
                    ((DorbevelTemporaryTopic)destination).deliverMessage(message);
                }
                else
                    connection.sendMessage(destination, message, transacted);
            }
            catch (IOException ioe) {
                throw new JMSException("Disconnected");
            }
        }
    }

    public synchronized void removeTemporaryTopic(DorbevelTemporaryTopic ett) throws JMSException {
        // Checked under the session lock, like the list change below.
        if(closed) throw new IllegalStateException("session is closed");

        this.temporaryTopics.remove(ett);
    }

    /**
     * createSubscriber
     *
     * @param topic Topic
     * @param filter String
     * @param skiproducersmessages boolean
     * @return TopicSubscriber
     * @throws JMSException
     * @throws InvalidDestinationException
     * @throws InvalidSelectorException
     */
    public TopicSubscriber createSubscriber(Topic topic, String filter,
                                            boolean skiproducersmessages) throws
            InvalidDestinationException, InvalidSelectorException, JMSException {
        // This checks closing rather than closed, so creation is refused as soon as close has
        // started.
        if (closing) {
            throw new IllegalStateException("session is closed");
        }

        if (topic == null) {
            throw new InvalidDestinationException("topic cannot be null");
        }
        // A plain topic is accepted from any session.
        if (topic instanceof DorbevelTopic) {
            TopicSubscriber2 ts = new TopicSubscriber2(this,
                                                       (DorbevelTopic) topic,
                                                       filter,
                                                       skiproducersmessages);
            this.subscribers.add(ts);
            return ts;
        } else if (topic instanceof DorbevelTemporaryTopic) {
            // Ownership is compared by reference, so a temporary topic is only consumable by the
            // exact session that created it.
            if (((DorbevelTemporaryTopic) topic).session != this) {
                throw new InvalidDestinationException(
                        "Temporary topic messages can only be consumed by the session that created the topic");
            }

            TopicSubscriber2 ts = new TopicSubscriber2(this, (DorbevelTemporaryTopic) topic, filter, skiproducersmessages);
            subscribers.add(ts);
            return ts;
        } else if (topic instanceof DorbevelRemoteTemporaryTopic) {
            // Remote temporary topics always belong to another session, so they are always
            // rejected.
            throw new InvalidDestinationException(
                "Temporary topic messages can only be consumed by the session that created the topic");
        }
        throw new InvalidDestinationException(
                "Invalid topic, not an Orion JMS Topic: " + topic);
    }

    /**
     * dispatchToTemporarySubscribers
     *
     *
     * @param id
     * @param msg
     */
    public synchronized void dispatchToTemporarySubscribers(int id, MessageImpl msg) {
        // Gives msg to each TopicSubscriber2 on a temporary topic whose session id equals id; the
        // same msg object goes to each of them.
        if (this.subscribers != null) {
            for (int i = 0; i < this.subscribers.size(); i++) {
                DorbevelTopicSubscriber tse = (DorbevelTopicSubscriber) this.subscribers.get(
                        i);
                // An IllegalStateException from one subscriber is swallowed, so the loop still
                // reaches the rest.
                try {
                    if (tse.getTopic() instanceof DorbevelTemporaryTopic &&
                        ((DorbevelTemporaryTopic) tse.getTopic()).
                        getSessionId() == id &&
                        tse instanceof TopicSubscriber2) {
                        // A missing destination is filled from the first matching subscriber's
                        // topic and kept for later ones.
                        if (msg.getJMSDestination() == null) {
                            msg.setJMSDestination(((TopicSubscriber2)tse).getTopic());
                        }
                        ((TopicSubscriber2) tse).addMessage(msg, false);
                    }
                }
                catch (javax.jms.IllegalStateException ex) {}

            }
        }
    }

    /**
     * addMessage
     * Adds the message to every local subscriber whose topic is the topic
     * of the message or one of its parent topics.
     *
     * @param topic String
     * @param message MessageImpl
     * @param redelivered boolean
     */
    public synchronized void addMessage(String topic, MessageImpl message, boolean redelivered) {
        // A null topic fails even on a closed session, because this test comes before the closed
        // check.
        if (topic == null) {
            throw new NullPointerException("topicName was null");
        }
        // A closed session drops the message silently.
        if (closed) {
            return;
        }

        if (redelivered)
            message.markRedelivered();

        // The session is recorded on the message before delivery.
        message.session = this;

        if (JmsServer.debug)
            System.out.println("TopicSession.addMessage: " + topic + ", " +
                               message + " (" + subscribers + ')');

        // [*] A subscriber to topic 'a/b/c' also gets a message sent to
        // topic 'a/b/c/d': the subscriber's topic name has to be a prefix of
        // the message's topic name that ends at a '/' boundary.
        //
        for (int i = 0; i < this.subscribers.size(); i++) {
            TopicSubscriber2 ts = (TopicSubscriber2) this.subscribers.get(i);
            if (JmsServer.debug)
                System.out.println("Subscriber topic: " +
                                   ts.destination.getDestinationName());

            // Example with subscriber topic 'a/b'. Message topic 'a/b/c' matches, since charAt(3)
            // is '/'. 'a/b' matches by equal length. 'a/bc' fails because charAt(3) is 'c'.
            String subscriptorName = ts.destination.getDestinationName();
            //
            // for the condition see above ([*]):
            //
            if (topic.startsWith(subscriptorName) &&
                (
                    subscriptorName.length() == topic.length() ||
                    topic.charAt(subscriptorName.length()) == '/'
                    )
                ) {
                // The destination is set only once, by the first matching subscriber. An exact
                // name match reuses that subscriber's destination; otherwise a new DorbevelTopic
                // is built from the message's topic name.
                if (message.getJMSDestination() == null) {
                    if (topic.equals(ts.destination.getDestinationName())) {
                        message.setJMSDestination(ts.destination);
                    }
                    else {
                        message.setJMSDestination(new DorbevelTopic(topic,
                                topic));
                    }

                }
                if (JmsServer.debug)
                    System.out.println("Adding to subscriber " + ts);
                // The same message object is added to every matching subscriber.
                ts.addMessage(message, redelivered);
            }
        }
    }

    /**
     * createDurableSubscriber
     *
     * @param topic Topic
     * @param name String
     * @return TopicSubscriber
     * @throws JMSException
     * @throws InvalidDestinationException
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String name) throws
            InvalidDestinationException, JMSException {
        // No filter, and the subscriber's own session messages are not skipped.
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String name,
                                                   String filter,
                                                   boolean skiproducersmessages) throws
            InvalidDestinationException, InvalidSelectorException, JMSException {
        // Only closed is tested here; a close that is already in progress is caught by the closing
        // check below.
        if (closed) {
            throw new IllegalStateException("session is closed");
        }

        if (topic == null) {
            throw new InvalidDestinationException("topic cannot be null");
        }
        if (!(topic instanceof DorbevelTopic)) {
            throw new InvalidDestinationException("Not an Orion JMS topic");
        }

        // The connection creates the subscriber outside the session lock.
        TopicSubscriber ts = this.connection.createSubscriber(this, (DorbevelTopic)topic, name, filter, skiproducersmessages);

        boolean refused;
        synchronized (this) {
            // close copies durableSubscribers under this same lock after setting closing. A
            // subscriber created while close runs is therefore closed here instead of being left
            // open and untracked.
            refused = closing;
            if (!refused) {
                if (durableSubscribers == null)
                    durableSubscribers = new ArrayList();
                durableSubscribers.add(ts);
            }
        }
        if (refused) {
            ts.close();
            throw new IllegalStateException("session is closed");
        }

        return  ts;
    }


    /**
     * createPublisher
     *
     * @param topic Topic
     * @return TopicPublisher
     * @throws JMSException
     * @throws InvalidDestinationException
     */
    public TopicPublisher createPublisher(Topic topic) throws
            InvalidDestinationException, JMSException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }

        // A null topic is allowed and passed on to DorbevelTopicPublisher as null.
        if (topic != null) {
            if (!(topic instanceof DorbevelDestination)) {
                throw new InvalidDestinationException(
                        "Invalid topic, not an Orion JMS Topic: " + topic);
            }
        }

        return new DorbevelTopicPublisher(this, (DorbevelDestination) topic);
    }

    /**
     * unsubscribe
     *
     * @param name String
     * @throws JMSException
     */
    public void unsubscribe(String name) throws JMSException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        // The name is passed to the connection's removeTemporaryTopic; durable registrations go
        // through unsubscribeDurable.
        connection.removeTemporaryTopic(name);
    }

    /**
     * createTopic
     *
     * @param name String
     * @return Topic
     * @throws JMSException
     */
    public Topic createTopic(String name) throws JMSException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        // Built locally with null as the second constructor argument; the connection is not
        // contacted.
        return new DorbevelTopic(name, null);
    }

    /**
     * createTemporaryTopic
     *
     * @return TemporaryTopic
     * @throws JMSException
     */
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        // The topic is bound to this session, which createSubscriber requires before it accepts a
        // subscriber on it.
        DorbevelTemporaryTopic ett = new DorbevelTemporaryTopic(this);
        temporaryTopics.add(ett);
        return ett;
    }

    /**
     * createSubscriber
     *
     * @param topic Topic
     * @return TopicSubscriber
     * @throws JMSException
     * @throws InvalidDestinationException
     */
    public TopicSubscriber createSubscriber(Topic topic) throws
            InvalidDestinationException, JMSException {
        // Same rules as the three-argument form, with no filter and skiproducersmessages false.
        if (closing) {
            throw new IllegalStateException("session is closed");
        }

        if (topic == null) {
            throw new InvalidDestinationException("topic cannot be null");
        }
        if (topic instanceof DorbevelTopic) {
            TopicSubscriber2 ts = new TopicSubscriber2(this,
                                                       (DorbevelTopic) topic,
                                                       null,
                                                       false);
            this.subscribers.add(ts);
            return ts;
        } else if (topic instanceof DorbevelTemporaryTopic) {
            if (((DorbevelTemporaryTopic) topic).session != this) {
                throw new InvalidDestinationException(
                        "Temporary topic messages can only be consumed by the session that created the topic");
            }
            TopicSubscriber2 ts = new TopicSubscriber2(this, (DorbevelTemporaryTopic) topic, null, false);
            this.subscribers.add(ts);
            return ts;
        } else if (topic instanceof DorbevelRemoteTemporaryTopic) {
            throw new InvalidDestinationException(
                "Temporary topic messages can only be consumed by the session that created the topic");
        }
        throw new InvalidDestinationException(
                "Invalid topic, not an Orion JMS Topic: " + topic);
    }


    /**
     * publishMessage
     *
     * The method is called by a publisher to send out a message.
     *
     * In a transacted session the message is appended to the
     * transactedMessages list.
     * Otherwise, if the destination of the message is temporary, a copy of
     * the message is delivered to the destination directly; any other
     * message is dispatched by the connection.
     *
     * @param destination Topic
     * @param message MessageImpl
     * @throws JMSException
     */
    void publishMessage(DorbevelDestination destination, MessageImpl message, boolean internal) throws JMSException {
        // Setting internal lets a publish through after close. The same flag is passed to
        // sendMessage.
        if (closed && !internal) {
            throw new IllegalStateException("session is closed");
        }

        if (JmsServer.debug) {
            System.out.println("Publish II: " + message + " to " + destination);
        }
        // The destination is stamped before branching. commitMessages later reads it back from the
        // transacted message to route it.
        message.setJMSDestination(destination);

        if (this.getTransacted()) {
            this.addTransacted(message);
        } else {
            try {
                // Here the temporary topic receives message.copy(), while commitMessages delivers
                // the stored message object itself.
                if (destination instanceof DorbevelTemporaryTopic)
                    ((DorbevelTemporaryTopic)destination).deliverMessage(message.copy());
                else
                    connection.sendMessage(destination, message, internal);
            }
            catch (IOException ioe) {
                // Any IOException from delivery or sending surfaces as this JMSException.
                throw new JMSException("Disconnected");
            }
        }
    }

    /**
     * Closes the session and the TopicSubscribers and durable subscribers
     * created by it.
     * A transacted session is rolled back before it is closed.
     * @throws JMSException
     */
    public void close() throws JMSException {
        // Runs in two locked phases with the subscriber closes between them.
        List subs, durs;

        synchronized (this) {
            // The closing flag makes a repeated call return at once, even while the first call is
            // still working.
            if (closing)
                return;

            closing = true;

            // Copies are taken under the lock and iterated outside it. Subscriber close calls then
            // run without the session monitor held, and later list changes do not disturb the
            // loops.
            if (subscribers.isEmpty())
                subs = Collections.EMPTY_LIST;
            else
                subs = new ArrayList(subscribers);

                if (durableSubscribers != null && !durableSubscribers.isEmpty())
                    durs = new ArrayList(durableSubscribers);
                else
                    durs = Collections.EMPTY_LIST;
        }

        // Plain subscribers close before durable ones.
        for (int i = 0; i < subs.size(); i++)
            ( (TopicSubscriber2) subs.get(i)).close();

        for (int i = 0; i < durs.size(); i++)
            ( (TopicSubscriber) durs.get(i)).close();

        synchronized(this) {
            notifyWaiters();

            // rollback comes first because it throws IllegalStateException once closed is set.
            if (!closed) {
                if (transactedMessages != null)
                    this.rollback();

                super.close();
                // Finally passes the session to the connection's forwardSession.
                connection.forwardSession(this);
            }
        }
    }

    /**
     * The Destination is cast to Topic, so any Destination that is not a Topic throws
     * ClassCastException. The createConsumer overloads below do the same.
     */
    public MessageProducer createProducer(Destination topic) throws JMSException {
        return createPublisher((Topic) topic);
    }

    public MessageConsumer createConsumer(Destination topic) throws JMSException {
        return createSubscriber((Topic) topic);
    }

    public MessageConsumer createConsumer(Destination topic, String filter) throws JMSException {
        return createSubscriber((Topic) topic, filter, false);
    }

    public MessageConsumer createConsumer(Destination topic, String filter, boolean skiproducersmessages) throws JMSException {
        return createSubscriber((Topic) topic, filter, skiproducersmessages);
    }

    /**
     * A topic session supports no queue operations; each of these four methods always throws.
     */
    public Queue createQueue(String name) throws JMSException {
        throw new IllegalStateException("Not a queue session");
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new IllegalStateException("Not a queue session");
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new IllegalStateException("Not a queue session");
    }

    public QueueBrowser createBrowser(Queue queue, String filter) throws JMSException {
        throw new IllegalStateException("Not a queue session");
    }

    /**
     * Reads closed without taking the session lock.
     */
    public boolean isClosed() {
        return closed;
    }

    public void unsubscribeDurable(String name)
            throws JMSException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        // The name is passed to the connection's unregisterSubscriber.
        connection.unregisterSubscriber(name);
    }

    public void addTransacted(MessageImpl message) {
        // Precondition: the session is transacted so that transactedMessages exists.
        // publishMessage only calls this after getTransacted() is true.
        transactedMessages.add(message);
    }

    public void recover() throws JMSException {
        // The closed and transacted checks run before the lock is taken.
        if (closed)
            throw new IllegalStateException("session is closed");

        if (getTransacted())
            throw new IllegalStateException("Illlegal to call recover() for sessions in transacted mode");

        synchronized(this) {
            // Every unacked message is offered again through addMessage marked redelivered, and
            // the list is then emptied.
            for (int i=0; i<unackedCount; i++) {
                this.addMessage(((DorbevelDestination)unackedMessages[i].destination).
                           getDestinationName(),
                           unackedMessages[i], true);

            }
            this.unackedCount=0;
        }
    }

    private final void initialize() {
        // subscribers and temporaryTopics are never null after construction; durableSubscribers
        // stays null until first needed.
        subscribers = new ArrayList();
        durableSubscribers = null;
        temporaryTopics = new ArrayList();
    }

    public DorbevelTopicSession(DorbevelTopicConnection connection,
                                boolean transacted,
                                int acknowledgemode) throws JMSException {
        // The superclass gets the transaction and acknowledge settings first; initialize and the
        // connection assignment follow.
        super(transacted, acknowledgemode);

        initialize();

        this.connection = connection;
    }

    /**
     * Returns the owning connection as the provider.
     */
    public BaseConnection getProvider() {
        return connection;
    }
}
