/*
 * Client-side JMS session base that queues incoming messages, dispatches them through the
 * provider's worker thread group, tracks delivered messages until they are acknowledged, and
 * builds the message types. queueMessage stores (message, consumer, listener) triples and launches
 * dispatch once the provider is started; start launches dispatch for triples queued earlier. run
 * drains either those triples or, when a session-wide listener is set, the pendingMessages list.
 * It records each message with addUnacked before delivery, then acknowledges or recovers. The
 * dispatching flag, guarded by this object's monitor, keeps dispatch from being launched twice and
 * lets stopAndWait and close block until it ends. Subclasses supply the connection through
 * getProvider.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public abstract class AbstractJmsSession implements Session {

    /**
     * Appends one delivery as three consecutive slots of pendingData, doubling the array when the
     * next triple would not fit: with 2 triples queued in the initial 6 slots, 2*3 >= 6, so the
     * array becomes 12 slots. Dispatch is launched only if none is running and the provider is
     * started. Because dispatching is set before launch while the lock is held, a second call
     * cannot launch another run.
     */
    public synchronized void queueMessage(MessageImpl message, MessageConsumerBase consumer, MessageListener ml) throws JMSException {

        // bump up array size when space is needed
        if (pendingData == null) {
            pendingData = new Object[6];
        } else if ((pendingCount * 3) >= pendingData.length) {
            Object[] newData = new Object[pendingData.length*2];
            System.arraycopy(pendingData, 0, newData, 0, pendingData.length);
            pendingData = newData;
        }

        pendingData[pendingCount*3] = message;
        pendingData[pendingCount*3+1] = consumer;
        pendingData[pendingCount*3+2] = ml;
        pendingCount++;

        // start up message dispatch thread if not already
        if ((!dispatching) && (getProvider().started)) {
            dispatching = true;
            getProvider().getWorkerThreadGroup().launch(this);
        }
    }

    /**
     * Start dispatching queued messages.
     */
    public synchronized void start() throws JMSException {
        if (JmsServer.debug) {
            try {
                System.out.println(new StringBuffer("JMS: CLIENT: Handler ").append(getProvider().handlerId).append(": Session ").append(sessionId)
                    .append(": Started, waiting message listeners: ").append(pendingCount).toString());
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }

        // start message dispatch thread if messages to be delivered
        if ((pendingCount > 0) && (!dispatching)) {
            // Picks up triples that were queued while no dispatch was launched, such as those
            // queued by queueMessage before the provider was started.
            dispatching = true;
            if (JmsServer.debug) {
                System.out.println("Launching");
            }
            getProvider().getWorkerThreadGroup().launch(this);
        }
    }

    /**
     * This session thread-of-execution that dispatches messages to
     * appropriate message consumers listeners if messages are queued.
     */
    public final void run() {

        if (JmsServer.debug) {
            try {
                System.out.println(new StringBuffer("JMS: CLIENT: Handler ").append(getProvider().handlerId).append(": Session ").append(sessionId).append(": Message listener invoker running").toString());
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }

        // With no session-wide listener, each queued triple goes to its own consumer and listener;
        // otherwise the pendingMessages list is drained into messageListener.
        if (messageListener == null) {

            // Thread state is captured once per run and passed to every deliverMessage call; it
            // stays null when the application server is not started.
            ThreadState threadState = null;
            if (ApplicationServer.isStarted()) {
                threadState = ThreadState.getCurrentState();
            }

            while (true) {
                MessageImpl message;
                MessageConsumerBase consumer;
                MessageListener ml;
                // Only the dequeue runs under the lock, so queueMessage can keep adding while a
                // listener runs. The emptiness check and the clearing of dispatching share one
                // locked block, so a triple queued afterwards sees dispatching false and launches
                // a new run.
                synchronized (this) {
                    if (pendingCount > 0) {
                        message = (MessageImpl) pendingData[0];
                        consumer = (MessageConsumerBase) pendingData[1];
                        ml = (MessageListener) pendingData[2];
                        pendingCount--;

                        if (pendingCount > 0) {
                            // Shifts the remaining triples down by one triple so the next is
                            // always at slots 0 to 2; e.g. with 3 triples, pendingCount becomes 2
                            // and six slots move from index 3 to index 0.
                            System.arraycopy(pendingData, 3, pendingData, 0, pendingCount*3);
                        }

                        // Clears the vacated last triple so the array keeps no reference to the
                        // delivered message or its consumer.
                        pendingData[pendingCount*3] = null;
                        pendingData[pendingCount*3+1] = null;
                        pendingData[pendingCount*3+2] = null;
                    } else {
                        dispatching = false;
                        break;
                    }
                }

                try {
                    // add message to unacked list in case of consumer callback
                    // failure which leads to possible error state and recovery/redelivery
                    addUnacked(message, false);

                    // do message listener invocation; a delivered message in automatic
                    // acknowledge mode is acknowledged, an undelivered message leads to recover
                    if (consumer.deliverMessage(message, threadState, ml)) {
                        if (ackMode == Session.AUTO_ACKNOWLEDGE) {
                            message.acknowledge();
                        }
                    } else {
                        recover();
                    }
                } catch (JMSException e) {
                    // A failure is logged and the loop moves on to the next triple, so one bad
                    // delivery does not stop dispatch.
                    AbstractWireConnection.logError(e.getMessage(), e);
                }
            }
        } else {
            // deliver pending messages to the session-wide message listener

            while (pendingMessages != null && !pendingMessages.isEmpty()) {
                MessageImpl msg = (MessageImpl)pendingMessages.remove(0);

                try {
                    // add message to unacked list in case of consumer callback
                    // failure which leads to possible error state and recovery/redelivery
                    addUnacked(msg, true);
                    messageListener.onMessage(msg);
                    // With onQueue true, acknowledgeMessage settles every entry in the unacked
                    // array at once, not only msg, and resets the count to zero.
                    acknowledgeMessage(msg, true, true);
                } catch (JMSException e) {
                    AbstractWireConnection.logError("Error acknowledging message: "+e.getMessage(), e);
                }
            }
            // Cleared under the lock so that stopAndWait, which waits on this monitor, and
            // queueMessage see the change.
            synchronized (this) {
                dispatching = false;
            }
        }
    }

    /**
     * Create message without body.
     */
    public Message createMessage() throws JMSException {
        // Every factory method rejects calls after close with IllegalStateException before
        // building the message.
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new MessageImpl();
    }

    /**
     * Create map message.
     */
    public MapMessage createMapMessage() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new MapMessageImpl();
    }

    /**
     * Create object message.
     */
    public ObjectMessage createObjectMessage() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new ObjectMessageImpl();
    }

    /**
     * Create object message with given object.
     *
     * @param obj contained data object
     */
    public ObjectMessage createObjectMessage(Serializable obj) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new ObjectMessageImpl(obj);
    }

    /**
     * Create text message.
     */
    public TextMessage createTextMessage() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new TextMessageImpl();
    }

    /**
     * Create text message with initial text value.
     */
    public TextMessage createTextMessage(String text) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new TextMessageImpl(text);
    }

    /**
     * Create bytes message.
     */
    public BytesMessage createBytesMessage() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new BytesMessageImpl(true);
    }

    /**
     * Create stream message.
     */
    public StreamMessage createStreamMessage() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return new StreamMessageImpl(true);
    }

    /**
     * Sets a message listener or resets message listener if listener is null.
     * @param listener A <code>MessageListener</code>
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        // Setting a listener switches later runs to the pendingMessages path; null returns them to
        // per-consumer delivery.
        messageListener = listener;
    }


    /**
     * Returns the local client session implementation's message listener or null.
     * @return listener A <code>MessageListener</code>
     */
    public MessageListener getMessageListener() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        return messageListener;
    }

    /**
     * Close or done with session.
     */
    public void close() throws JMSException {
        // closing is set first, and then stopAndWait blocks until any running dispatch finishes.
        // closed is set only afterwards, so a dispatch still acknowledging through
        // acknowledgeMessage is not rejected as closed.
        closing = true;
        stopAndWait();
        closed = true;
        getProvider().removeSession(this);
    }

    public int getAcknowledgeMode() throws JMSException {
        // Returns the mode fixed by the constructor, with no closed check.
        return ackMode;
    }

    /**
     *
     * @return true if the session is transacted else false.
     */
    public boolean getTransacted() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        // A session counts as transacted exactly when the constructor created transactedMessages.
        boolean isTransacted = false;
        if (transactedMessages != null) {
            isTransacted = true;
        }

        return isTransacted;
    }

    /**
     * Add new message to array of unacknowledged messages.
     */
    public synchronized void addUnacked(MessageImpl message, boolean onQueue) throws JMSException {
        // A null entry would later break the id comparison in acknowledgeMessage, so it is refused
        // here.
        if (message == null) {
            throw new NullPointerException("message was null");
        }

        // The array starts at 2 slots and doubles when full, so a third message copies it into 4
        // slots; once the count is zero, the existing array is reused from slot 0.
        if (unackedCount == 0) {
            if (unackedMessages == null) {
                unackedMessages = new MessageImpl[2];
            }
            unackedMessages[0] = message;
            unackedCount = 1;
        } else {
            if (unackedCount >= unackedMessages.length) {
                MessageImpl[] copy = new MessageImpl[unackedMessages.length*2];
                System.arraycopy(unackedMessages, 0, copy, 0, unackedMessages.length);
                unackedMessages = copy;
            }
            unackedMessages[unackedCount++] = message;
        }
    }

    /**
     * Add new message to array of acknowledged transacted messages.
     */
    public synchronized void addAcked(MessageImpl message) {
        if (JmsServer.debug) {
            System.out.println("JMS: CLIENT: Add transaction acknowledged message: " + message.idLow);
        }

        // Grows like the unacked array: 2 slots, doubling whenever ackedCount reaches the length.
        if (ackedCount == 0) {
            if (ackedMessages == null) {
                ackedMessages = new MessageImpl[2];
            }
            ackedMessages[0] = message;
            ackedCount = 1;
        } else {
            if (ackedCount >= ackedMessages.length) {
                MessageImpl[] copy = new MessageImpl[ackedMessages.length*2];
                System.arraycopy(ackedMessages, 0, copy, 0, ackedMessages.length);
                ackedMessages = copy;
            }
            ackedMessages[ackedCount++] = message;
        }
    }

    /**
     * Pulls one message synchronously from the provider and attaches it to this session; returns
     * null when the provider yields none.
     */
    public MessageImpl receiveMessage(String channelName, String messageSelector, long timeoutMs, boolean noLocal, boolean pushBack) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        if (JmsServer.debug) {
            System.out.println("Receive: "+channelName+", "+messageSelector+", "+timeoutMs);
        }

        // for push-back and transactional consumers, use client acknowledgement instead of automatic
        int ackMode = this.ackMode;
        // Only the mode handed to the provider changes; this.ackMode still decides the bookkeeping
        // below.
        if ((getTransacted()||pushBack)&&(this.ackMode==AUTO_ACKNOWLEDGE)) {
            ackMode = CLIENT_ACKNOWLEDGE;
        }

        // get message from provider layer
        MessageImpl message = getProvider().receiveMessage(channelName, this, messageSelector, timeoutMs, (byte)ackMode, noLocal);
        if (message==null) return null;

        message.session = this;

        // Push-back messages are not tracked here. Otherwise a non-automatic session records the
        // message as unacknowledged, while an automatic transacted session adds it to the acked
        // array at once.
        if (!pushBack) {
            if (this.ackMode != AUTO_ACKNOWLEDGE) {
                addUnacked(message, pushBack);
            } else if (getTransacted()) {
                addAcked(message);
            }
        }

        return message;
    }

    /**
     * When an ACK has been received from consumer, remove it as unacked.
     */
    public synchronized void acknowledgeMessage(MessageImpl message, boolean ok, boolean onQueue) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        // A single acknowledgement settles only the first unacked entry whose idHigh and idLow
        // both match; a message that is not found changes nothing.
        if (!onQueue) {
            for (int i=0; i<unackedCount; i++) {
                MessageImpl other = unackedMessages[i];
                if ((other.idHigh == message.idHigh)&&(other.idLow == message.idLow)) {
                    if (getTransacted()) {
                        // when transacted, keep acknowledged messages for the transaction
                        if (ok) {
                            // In a transacted session a message acknowledged with ok false is
                            // dropped from the unacked list without being recorded or forwarded.
                            addAcked(message);
                        }
                    } else {
                        // if not transacted, forward the acknowledgement to the provider
                        getProvider().forwardMessages(unackedMessages, i, i+1, ok);
                    }

                    // compact unacked array
                    System.arraycopy(unackedMessages, i+1, unackedMessages, i, unackedCount-(i+1));
                    // Removing the match closes the gap: with 3 entries and a match at i=1, one
                    // entry moves from index 2 to index 1 and the count drops to 2.
                    unackedCount--;

                    return;
                }
            }

        } else {

            // A queue-wide acknowledgement settles all unacked messages together. They are kept as
            // acked in a transacted session when ok is true, and otherwise forwarded to the
            // provider with the ok flag.
            if ((getTransacted())&&(ok)) {
                for (int i=0; i<unackedCount; i++) {
                    addAcked(unackedMessages[i]);
                }
            } else {
                getProvider().forwardMessages(unackedMessages, 0, unackedCount, ok);
            }

            unackedCount = 0;
        }
    }

    /**
     * Waits in 25 ms steps while a dispatch runs; wait releases this monitor, letting run take it
     * to clear dispatching. An interrupt is turned into a JMSException.
     */
    public synchronized void stopAndWait() throws JMSException {

        if (JmsServer.debug) {
            System.out.println("Stopping...");
        }

        while (dispatching) {
            try {
                wait(25);
            } catch (InterruptedException e) {
                throw new JMSException("Interrupted");
            }
        }

        if (JmsServer.debug) {
            System.out.println("Stopping exiting...");
        }
    }

    public void awaitNotify() throws InterruptedException {
        // This method is not synchronized, so the caller must already hold this session's monitor,
        // or wait throws IllegalMonitorStateException.
        wait();
    }

    public void awaitNotify(long j) throws InterruptedException {
        // A zero or negative timeout means waiting until notified, so a negative value never
        // reaches wait, which would reject it.
        if (j <= 0l) {
            wait();
        } else {
            wait(j);
        }
    }

    public void notifyWaiters() {
        // The caller must hold this session's monitor, as for awaitNotify.
        notifyAll();
    }

    protected void addTransacted(MessageImpl message) {
        // transactedMessages exists only for transacted sessions, so this call works only on one.
        transactedMessages.add(message);
    }

    protected abstract BaseConnection getProvider() throws JMSException;

    public AbstractJmsSession(boolean sessionTransacted, int acknowledgeMode) throws JMSException {
        if (sessionTransacted) {
            transactedMessages = new ArrayList();
        }

        // Only these three modes are accepted, so ackMode always holds one of them. A transacted
        // session given any other mode takes AUTO_ACKNOWLEDGE.
        if ((acknowledgeMode == AUTO_ACKNOWLEDGE)||
            (acknowledgeMode == CLIENT_ACKNOWLEDGE)||
            (acknowledgeMode == DUPS_OK_ACKNOWLEDGE)) {
            ackMode = acknowledgeMode;
        } else if (sessionTransacted) {
            ackMode = AUTO_ACKNOWLEDGE;
        } else {
            throw new JMSException("Invalid acknowledge mode: "+acknowledgeMode);
        }


        // The static counter is shared by all sessions, so it is incremented under the class lock
        // to give each session a distinct id, starting at 1.
        synchronized (AbstractJmsSession.class) {
            sessionId = sessionCounter++;
        }
    }

    protected static int sessionCounter = 1;

    protected int ackMode;
    protected MessageListener messageListener;
    public    int sessionId;

    protected List transactedMessages;
    protected MessageImpl[] unackedMessages;
    protected int unackedCount;

    protected MessageImpl[] ackedMessages;
    protected int ackedCount;

    public boolean closed;
    protected boolean closing;

    protected List pendingMessages;
    /**
     * Flat array of delivery triples: for each k below pendingCount, slot 3k holds the message,
     * 3k+1 its consumer and 3k+2 its listener.
     */
    protected Object[] pendingData;
    protected int pendingCount;
    /**
     * True from the launch of a dispatch until run finds nothing left; guarded by this session's
     * monitor.
     */
    protected boolean dispatching;
}
