/*
 * Base JMS session that queues incoming messages for listener delivery on a worker thread, tracks
 * delivered messages awaiting acknowledgement, and collects messages acknowledged inside a
 * transaction. queueMessage appends message, consumer and listener triples and launches this
 * session on the handler's worker group once the handler is started; startDelivery launches it
 * later for triples queued before start. run drains either that queue or, when a session-wide
 * listener is set, pendingMessages, recording each message with trackAcknowledgement before
 * acknowledging it. close waits in stopInvoker for invokerRunning to clear before marking the
 * session closed and detaching it from the handler. Subclasses supply the handler and the commit,
 * rollback and recover logic.
 */
package com.dorbevel;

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
     * Shared by all sessions and advanced only in the constructor under the class lock, so
     * sessions get distinct ids starting at 1.
     */
    protected static int sessionIdSeq = 1;
    protected int acknowledgeMode;   // 1 = Auto, 2 = Client, 3 = Dups OK
    protected MessageListener messageListener;
    public int sessionId;
    /**
     * Non-null only for transacted sessions; getTransacted reports true exactly when this list
     * exists.
     */
    protected List transactedMessages;
    /**
     * Growable array of delivered messages not yet acknowledged; only the first ackedCount entries
     * are live.
     */
    protected DorbevelMessage[] ackedMessages;
    protected int ackedCount;
    /**
     * Messages acknowledged within the current transaction, kept in the same growable layout with
     * txCount as the live length.
     */
    protected DorbevelMessage[] txMessages;
    protected int txCount;
    public boolean closed;
    protected boolean closing;
    protected List pendingMessages;
    /**
     * Flat array of pending deliveries, three slots per entry (message, consumer, listener): entry
     * i occupies indices 3i to 3i+2, and queueSize counts entries, not slots.
     */
    protected Object[] listenerQueue;
    protected int queueSize;
    /**
     * True from the moment run is handed to the worker group until it finds nothing left; it
     * prevents a second launch and is what stopInvoker polls.
     */
    protected boolean invokerRunning;

    public AbstractJmsSession(boolean p_transacted,
                              int p_acknowledgeMode) throws JMSException {

        super();

        if(p_transacted) {
            transactedMessages = new ArrayList();
        } else {
            transactedMessages = null;
        }

        // Transacted sessions must still pass one of these three modes; anything else is rejected.
        if(p_acknowledgeMode == Session.AUTO_ACKNOWLEDGE ||
           p_acknowledgeMode == Session.CLIENT_ACKNOWLEDGE ||
           p_acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE) {
            this.acknowledgeMode = p_acknowledgeMode;
        } else {
            throw new JMSException("Invalid acknowledge mode: " +
                                    p_acknowledgeMode);
        }

        // The counter is static, so the class lock is needed; each instance's own lock would not
        // serialize two constructors.
        synchronized(AbstractJmsSession.class) {
            sessionId = sessionIdSeq++;
        }

    }

    public synchronized void queueMessage(DorbevelMessage p_msg,
                                          JmsMessageConsumer p_consumer,
                                          MessageListener       p_listener)
      throws JMSException {

        // The first call allocates room for exactly two entries.
        if(listenerQueue == null) {
            listenerQueue = new Object[6];
        } else {
            // Grows when the next entry would start at the array's end: with 6 slots and queueSize
            // 2, 2*3 = 6 >= 6, so the array doubles to 12 before writing indices 6 to 8. Doubling
            // a multiple of three keeps every entry whole.
            if((queueSize*3) >= listenerQueue.length) {
                Object[] l_newArray = new Object[listenerQueue.length*2];
                System.arraycopy(listenerQueue, 0, l_newArray, 0,
                                 listenerQueue.length);
                listenerQueue = l_newArray;
            }
        }

        listenerQueue[(queueSize*3)] = p_msg;
        listenerQueue[(queueSize*3)+1] = p_consumer;
        listenerQueue[(queueSize*3)+2] = p_listener;

        queueSize++;

        // Launches only when the handler is started; otherwise entries wait for startDelivery. The
        // flag is set before launch so a concurrent call cannot start a second invoker.
        if(!invokerRunning &&
           getHandler().started) {
            invokerRunning = true;
            getHandler().getWorkerGroup().launch(this);
        }

    }

    public synchronized void startDelivery() throws JMSException {

        try {
            if(JmsServer.debug)
                System.out.println("JMS: CLIENT: Handler " +
                                   getHandler().connectionId + ": Session " +
                                   sessionId + ": Started, waiting message "+
                                   "listeners: " + queueSize);
        } catch(JMSException ignore) {
            ignore.printStackTrace();
        }

        // Picks up entries queued while the handler was stopped, unless an invoker is already
        // draining them.
        if((queueSize > 0) &&
           !invokerRunning) {
            invokerRunning = true;
            if(JmsServer.debug)
                System.out.println("Launching");
            getHandler().getWorkerGroup().launch(this);
        }

    }

    /**
     * Worker entry point; which source it drains depends on whether a session-wide listener is
     * set.
     */
    public final void run() {

        try {
            if(JmsServer.debug)
                System.out.println("JMS: CLIENT: Handler " +
                                   getHandler().connectionId + ": Session " +
                                   sessionId + ": Message listener invoker "
                                   + "running");
        } catch(JMSException ignore) {
            ignore.printStackTrace();
        }

        if(messageListener == null) {

            ContextHolder l_oldCtx = null;
            // The current context is captured only while the container runs; otherwise null is
            // passed to invokeListener.
            if(ContainerBase.isRunning()) {
                l_oldCtx = ContextHolder.getCurrent();
            }

            for(;;) {

                DorbevelMessage       l_message;
                JmsMessageConsumer    l_consumer;
                MessageListener       l_listener;

                // Removal happens under the session lock, matching queueMessage, but the listener
                // is called outside it so new entries can be queued during delivery.
                synchronized(this) {
                    if(queueSize > 0) {
                        l_message = (DorbevelMessage)listenerQueue[0];
                        l_consumer = (JmsMessageConsumer)listenerQueue[1];
                        l_listener = (MessageListener)listenerQueue[2];

                        queueSize--;

                        // Shifts the remaining entries down one slot group: if queueSize was 3, it
                        // is now 2, so 6 slots move from index 3 to 0 and indices 6 to 8 are then
                        // nulled to drop their references.
                        if(queueSize > 0) {
                            System.arraycopy(listenerQueue, 3, listenerQueue, 0,
                                             queueSize*3);
                        }

                        listenerQueue[(queueSize*3)] = null;
                        listenerQueue[(queueSize*3)+1] = null;
                        listenerQueue[(queueSize*3)+2] = null;
                    } else {
                        // The flag is cleared in the same locked block that saw the queue empty,
                        // so a later queueMessage sees false and launches a fresh invoker rather
                        // than leaving its entry stranded.
                        invokerRunning = false;
                        return;
                    }
                }

                try {

                    // Recorded before the listener runs so that recover or a client acknowledge
                    // can find it among the tracked messages.
                    trackAcknowledgement(l_message, false);

                    // A failed listener call goes to recover; any mode other than AUTO leaves
                    // acknowledgement to the client.
                    if(!l_consumer.invokeListener(l_message, l_oldCtx, l_listener)) {
                        recover();
                    } else if(acknowledgeMode == Session.AUTO_ACKNOWLEDGE) {
                        l_message.acknowledge();
                    }

                } catch(JMSException e) {
                    // The error is logged and the loop moves on to the next queued entry.
                    AbstractStringTableStream.logOnMessageError(e.getMessage(), e);
                }
            }

        } else {

            while((pendingMessages != null) &&
                  !pendingMessages.isEmpty()) {

                DorbevelMessage l_message =
                  (DorbevelMessage)pendingMessages.remove(0);

                try {

                    // Each message is tracked, passed to the session listener, then all tracked
                    // messages are flushed.
                    trackAcknowledgement(l_message, true);

                    messageListener.onMessage(l_message);

                    acknowledgeTracked(l_message, true, true);

                } catch(JMSException e) {
                    AbstractStringTableStream.logOnMessageError("Error acknowledging message: " +
                                                e.getMessage(), e);
                }
            }
            synchronized(this) {
                // Cleared under the lock; stopInvoker's wait releases the same monitor, so it can
                // observe the change.
                invokerRunning = false;
            }
        }
    }

    public Message createMessage() throws JMSException {
        // Every message factory and listener accessor refuses to work on a closed session.
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new DorbevelMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new MapMessageImpl();
    }

    public ObjectMessage createObjectMessage()
      throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new ObjectMessageBody();
    }

    public ObjectMessage createObjectMessage(Serializable p_object)
      throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new ObjectMessageBody(p_object);
    }

    public TextMessage createTextMessage() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new TextMessageBody();
    }

    public TextMessage createTextMessage(String p_text) throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new TextMessageBody(p_text);
    }

    public BytesMessage createBytesMessage() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new BytesMessageBody(true);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return new StreamMessageImpl(true);
    }

    public void setMessageListener(MessageListener p_messageListener)
      throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        messageListener = p_messageListener;
    }

    public MessageListener getMessageListener() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }
        return messageListener;
    }

    public void close() throws JMSException {

        // closed is set only after the invoker has stopped, so message factories keep working
        // while close waits.
        closing = true;

        /* Wait for a running listener invoker to finish. */

        stopInvoker();

        closed = true;
        getHandler().removeChild(this);

    }

    public boolean getTransacted() throws JMSException {
        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        if(transactedMessages != null) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void trackAcknowledgement(DorbevelMessage p_message,
                                                  boolean p_automatic)
      throws JMSException {

        if(p_message == null) {
            throw new NullPointerException("message was null");
        }

        // When empty, slot 0 is reused; the two-element array is allocated only on first use and
        // never shrinks.
        if(ackedCount == 0) {
            if(ackedMessages == null) {
                ackedMessages = new DorbevelMessage[2];
            }
            ackedMessages[0] = p_message;
            ackedCount = 1;
        } else {
            // Doubles when full: with 2 slots and ackedCount 2, it grows to 4 and writes index 2.
            if(ackedCount >= ackedMessages.length) {
                DorbevelMessage[] l_newArray =
                  new DorbevelMessage[ackedMessages.length*2];
                System.arraycopy(ackedMessages, 0, l_newArray, 0,
                                 ackedMessages.length);
                ackedMessages = l_newArray;
            }
            ackedMessages[ackedCount++] = p_message;
        }

    }

    public synchronized void addTransactionMessage(DorbevelMessage p_message) {

        if(JmsServer.debug)
            System.out.println("JMS: CLIENT: Add transaction acknowledged " +
                               "message: " + p_message.idLow);

        // Same grow-by-doubling scheme as trackAcknowledgement, applied to txMessages.
        if(txCount == 0) {
            if(txMessages == null) {
                txMessages = new DorbevelMessage[2];
            }
            txMessages[0] = p_message;
            txCount = 1;
        } else {
            if(txCount >= txMessages.length) {
                DorbevelMessage[] l_newArray =
                  new DorbevelMessage[txMessages.length*2];
                System.arraycopy(txMessages, 0, l_newArray, 0,
                                 txMessages.length);
                txMessages = l_newArray;
            }
            txMessages[txCount++] = p_message;
        }

    }

    public DorbevelMessage receiveMessage(String p_messageSelector,
                                          String p_consumerId,
                                          long p_timeout,
                                          boolean p_noLocal,
                                          boolean p_passive)
                                        throws JMSException {

        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        if(JmsServer.debug)
            System.out.println("Receive: " + p_messageSelector + ", " +
                               p_consumerId + ", " + p_timeout);

        int l_ackMode = acknowledgeMode;
        // Transacted or passive receives in AUTO mode ask the handler for CLIENT mode instead, so
        // a transacted AUTO session sends mode 2 and the message is not acknowledged on receipt.
        if((getTransacted() || p_passive) &&
           (acknowledgeMode == Session.AUTO_ACKNOWLEDGE)) {
            l_ackMode = Session.CLIENT_ACKNOWLEDGE;
        }

        DorbevelMessage l_message =
          getHandler().createConsumer(p_messageSelector, this,
                                      p_consumerId, p_timeout,
                                      (byte)l_ackMode, p_noLocal);

        if(l_message != null) {

            // Binds the message to this session before it is returned to the caller.
            l_message.session = this;

            // Passive receives are not recorded at all; in non-AUTO modes the message is tracked
            // for a later acknowledgeTracked, and in a transacted AUTO session it goes straight
            // onto the transaction list.
            if(!p_passive) {
                if(acknowledgeMode != Session.AUTO_ACKNOWLEDGE) {
                    trackAcknowledgement(l_message, p_passive);
                } else {
                    if(getTransacted()) {
                        addTransactionMessage(l_message);
                    }
                }
            }
        }

        return l_message;

    }

    public synchronized void acknowledgeTracked(DorbevelMessage p_message,
                                                boolean p_transacted,
                                                boolean p_flush)
      throws JMSException {

        if(closed) {
            throw new javax.jms.IllegalStateException("session is closed");
        }

        // Without flush, only the one message matching by id is acknowledged; with flush, every
        // tracked message is.
        if(!p_flush) {
            int l_index = -1;
            // Matches on the idHigh and idLow pair; a message that is not tracked returns without
            // any effect.
            for(int i = 0; i < ackedCount; i++) {
                if((ackedMessages[i].idHigh == p_message.idHigh) &&
                   (ackedMessages[i].idLow == p_message.idLow)) {
                    l_index = i;
                    break;
                }
            }

            if(l_index < 0) {
                return;
            }

            // In a transacted session, the message joins the transaction only when p_transacted is
            // true; otherwise it is just removed from tracking. Non-transacted sessions send a
            // one-element batch.
            if(getTransacted()) {
                if(p_transacted) {
                    addTransactionMessage(p_message);
                }
            } else {
                getHandler().deliverBatch(ackedMessages, l_index, l_index+1,
                                          p_transacted);
            }

            // Closes the gap: with ackedCount 4 and index 1, entries 2 to 3 move to 1 to 2 and the
            // count becomes 3, while slot 3 keeps its old reference until it is overwritten.
            System.arraycopy(ackedMessages, l_index+1, ackedMessages, l_index,
                             ackedCount-(l_index+1));
            ackedCount--;

        } else {
            // A transacted flush moves every tracked message into the transaction; otherwise one
            // deliverBatch call covers indices 0 to ackedCount.
            if(getTransacted() && p_transacted) {
                for(int i = 0; i < ackedCount; i++) {
                    addTransactionMessage(ackedMessages[i]);
                }
            } else {
                getHandler().deliverBatch(ackedMessages, 0, ackedCount,
                                          p_transacted);
            }
            ackedCount = 0;
        }

    }

    public synchronized void stopInvoker() throws JMSException {

        if(JmsServer.debug)
            System.out.println("Stopping...");

        // Polls every 25 ms; wait releases the monitor so run can enter its synchronized block and
        // clear the flag. An interrupt surfaces as a JMSException.
        while(invokerRunning) {
            try {
                wait(25);
            } catch(InterruptedException ie) {
                throw new JMSException("Interrupted");
            }
        }

        if(JmsServer.debug)
            System.out.println("Stopping exiting...");
    }

    public void awaitWakeup() throws InterruptedException {
        // The caller must hold this session's monitor, or wait throws
        // IllegalMonitorStateException.
        wait();
    }

    public void awaitWakeup(long p_timeout) throws InterruptedException {
        // A zero or negative timeout means waiting with no limit.
        if(p_timeout <= 0) {
            wait();
        } else {
            wait(p_timeout);
        }
    }

    public void wakeWaiters() {
        // Wakes every thread parked in awaitWakeup; the same monitor must be held.
        notifyAll();
    }

    protected void recordTransacted(DorbevelMessage p_message) {
        // Valid only for transacted sessions; otherwise transactedMessages is null and add throws
        // NullPointerException.
        transactedMessages.add(p_message);
    }

    /**
     * The handler supplies the worker group, the started flag, consumer creation and batch
     * acknowledgement used throughout.
     */
    protected abstract BaseConnection getHandler() throws JMSException;
    public abstract void commit() throws JMSException;
    public abstract void rollback() throws JMSException;
    public abstract void recover() throws JMSException;

}
