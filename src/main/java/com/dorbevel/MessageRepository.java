package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * Base for message queues. The messages list is the single lock for messages, pendingReceives and
 * filters, and its monitor is what the expiry task waits on. When incremental persistence is on,
 * retryCount holds the store block id plus one, so 0 or less means the message is not stored.
 */
public abstract class MessageRepository {
    protected JmsServer  server;
    protected List       messages;
    private List         pendingReceives;
    // Enabled filters
    protected List       filters;
    // Thread to expire requests
    protected ListenerNotifier expiryTask;
    // PersistenceModes
    // 1: load messages on startup from 1 file,
    // 2: persist messages incrementally
    // 3: persist ALL message incrementally, even non-persistent ones
    protected int        persistenceMode;
    // Persistence store if incremental persistence on
    protected PersistentBlockStore  store;

    
    /** Take a snapshot of all messages in this repository. Modifications
     * to the returned List won't affect the actual contents of this
     * repository. Returns a List of MessageImpl objects.
     */
    public List snapshotMessages() {
        // The copy is taken under the lock, so it is a consistent view; later queue changes do not
        // show in it.
        synchronized (messages) {
            return new ArrayList(messages);
        }
    }
    
    /** Expire unconsumed messages from this repository whose expiration
     * timestamp has been reached.
     */
    public void expireMessages() {
        long now = System.currentTimeMillis();
        MessageImpl mi;
        synchronized (messages) {
            // An expiration of 0 means the message never expires. remove(i--) keeps i on the
            // element that slid into the freed slot.
            for (int i = 0; i < messages.size(); ++i) {
                mi = (MessageImpl) messages.get(i);
                if (mi.getJMSExpiration() < now && mi.getJMSExpiration() != 0) {
                    messages.remove(i--);
                    // delete from persistent storage if needed
                    try {
                        // This runs while holding the messages lock. A storage failure is only
                        // logged; the message is already gone from memory either way.
                        deletePersistent(mi);
                    }
                    catch (JMSException e) {
                        AbstractWireConnection.logError("Error deleting expired "
                                + "persistent message from persistent storage", e);
                    }
                }
            }
        }
    }

    /** Dispatch the given message to the first matching pending receive.
     * If there is none, the message is run through the filters and, unless
     * a filter accepts it, inserted into the queue ordered by priority
     * and timestamp.
     */
    public void enqueue(MessageImpl message)
      throws JMSException {

        // An idHigh of 0 is rejected before anything is persisted or queued.
        if (message.idHigh == 0) {
            // this should NEVER happen
            throw new InternalError("Message sender was 0");
        }

        if (JmsServer.debug) {
             System.out.println("ServerQueue '"+getName()+"'.add: "+message);
        }

        // Remember which message repository the message belongs to
        message.deliveryHandler = this;

        // A message with retryCount of 1 or more already has a block, as on reload, and is not
        // written again. Block id 0 is stored as retryCount 1.
        if (store != null && message.retryCount < 1) {
            try {
                if (persistenceMode == 2) {
                    if (message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) {
                        // In mode 2 only PERSISTENT messages are written here; mode 3 writes every
                        // message.
                        message.retryCount = store.addBlock(new ByteString(message.toBytes())) + 1;
                    }
                }
                else if (persistenceMode == 3) {
                     message.retryCount = store.addBlock(new ByteString(message.toBytes())) + 1;
                }
            }
            catch (IOException e) {
                throw new JMSException("Error adding message to queue, "
                   + "error persisting to storage: " + e.getMessage());
            }
        }

        synchronized (messages) {
            // Persisting happens before this point, so a message handed straight to a waiting
            // receiver is already in the store. The first pending receive whose selector matches
            // wins; a null selector matches everything.
            for (int i = 0 ; i < pendingReceives.size() ; i++) {
                PendingInvocation inv = (PendingInvocation) pendingReceives.get(i);
                if (inv.sink == null || inv.sink.matches(message)) {
                    if (JmsServer.debug) {
                         System.out.println("Dispatching added message to '"+inv+'\'');
                    }
                    // The receive leaves the list before its result is delivered, so it can never
                    // be served twice. Filters are skipped for a message dispatched this way.
                    pendingReceives.remove(i);
                    inv.deliverResult(message);
                    return;
                }
            }

            // Apply filters
            if (filters != null) {
                for (int i = 0; i < filters.size(); ++i) {
                    MessageFilter filter = (MessageFilter) filters.get(i);
                    if (JmsServer.debug)
                        System.out.println("Filtering added message through '" + filter + '\'');
                    // The first filter that accepts the message consumes it, and it is not queued.
                    if (filter.accept(message)) return;
                }
            }

            if (messages.isEmpty()) {
                messages.add(message);
            } else {
                // The queue is kept by priority descending, then timestamp ascending. The scan
                // walks back from the tail to find the slot. Example: with [p9, p5 t=10, p4], a
                // new p5 with t=12 steps past p4 and stops at p5 t=10, so it lands at index 2.
                // Equal timestamps go after existing ones, which keeps arrival order.
                int pos = messages.size();
                MessageImpl lastMsg;
                while (pos > 0) {
                    lastMsg = (MessageImpl) messages.get(pos-1);
                    if (lastMsg.getJMSPriority() == message.getJMSPriority()) {
                        if (lastMsg.getJMSTimestamp() <= message.getJMSTimestamp())
                            break;
                    } else {
                        if (lastMsg.getJMSPriority() >= message.getJMSPriority())
                            break;
                    }
                    --pos;
                }
                if (JmsServer.debug) {
                    System.out.println("JMS: SERVER: Queue '" + getName()
                      + "': Adding message " + message.idLow + " at position "
                      + pos);
                }

                if (pos == messages.size())
                    messages.add(message);
                else
                    messages.add(pos, message);
            }

            if (JmsServer.debug)
                System.out.println("Added message to queue '"+getName()+"': "+messages);
        }
        // Give waiting threads a chance to consume the message
        Thread.yield();
    }
    

    /** Add a persistent message filter to this repository. The filter
     * will be applied to all messages submitted to this repository
     * until it is given back to removeFilter. Queued messages that the
     * filter accepts are removed right away.
     * <p>When applying filters in enqueue(MessageImpl), the filters are
     * invoked in the order in which they were added.</p>
     */
    public void addFilter(MessageFilter filter) {
        // The new filter also applies to messages already queued. Accepted ones leave the
        // in-memory queue right away.
        synchronized (messages) {
            if (filters == null) filters = new ArrayList();
            filters.add(filter);
            if (!messages.isEmpty()) {
                for (int i = 0; i < messages.size(); ++i) {
                    MessageImpl message = (MessageImpl) messages.get(i);
                    if (filter.accept(message))
                        messages.remove(i--);
                }
            }
        }
    }

    /** Remove a previously added message filter. */
    public void removeFilter(MessageFilter filter) {
        synchronized (messages) {
            if (filters != null) filters.remove(filter);
        }
    }

    /** Remove all receive invocations originating from a terminating client
     * request handler.
     */
    public void removeHandlerReceivers(ClientRequestHandler handler) {
        // The removed receives are dropped without any result being delivered.
        synchronized (messages) {
            for (int i = 0; i < pendingReceives.size(); ++i)
                if (((PendingInvocation) pendingReceives.get(i)).owner == handler)
                    pendingReceives.remove(i--);
        }
    }

    /** Called by the client handler to receive a message. If a matching
     * message is queued, it is removed and dispatched into the handler
     * through ClientRequestHandler.returnMessage(). Otherwise, a pending
     * receive is added.
     */
    void receiveMessage(ClientRequestHandler handler, int session, int slot,
           MessageSelector sink, byte methodId)
      throws JMSException {

        MessageImpl msg = null;
        synchronized (messages) {
            if (JmsServer.debug)
                System.out.println("JMS: SERVER: Handler " + handler.handlerId + ": Session " + session + ": Queue '"
                  + getName() + "': Get message with selector '"
                  + sink + "': Queue content: " + messages);
            // Messages are taken in queue order, so the highest-priority and oldest match is
            // served first.
            for (int i = 0 ; i < messages.size() ; i++) {
                MessageImpl mesg = (MessageImpl) messages.get(i);
                if (sink == null || sink.matches(mesg)) {
                    messages.remove(i);
                    msg = mesg;
                    if (JmsServer.debug) {
                        System.out.println("JMS: SERVER: Handler " + handler.handlerId
                          + ": Session " + session
                          + ": Queue '"+getName() + "': Response: " + msg);
                    }
                    break;
                }
            }

            // A timeout of 0 gives the pending receive no deadline, so the expiry task never ends
            // it.
            if (msg == null)
                addPendingReceive(new PendingInvocation(handler, session, slot, sink, 0L, methodId));
        }

        // If there's a message to return, do so outside of the lock
        // on the message queue
        if (msg != null)
            handler.returnMessage(slot, msg, methodId);
    }

    /** Called by the client handler to receive a message, non blocking.
     * If no message matches, null is returned to the handler.
     */
    void pollMessage(ClientRequestHandler handler, int session, int slot,
           MessageSelector sink, byte methodId) {

        MessageImpl msg = null;
        synchronized (messages) {
            if (JmsServer.debug)
                System.out.println("JMS: SERVER: Handler " + handler.handlerId + ": Session " + session + ": Queue '"
                  + getName() + "': Get message with selector '"
                  + sink + "': Queue content: " + messages);
            for (int i = 0 ; i < messages.size() ; i++) {
                MessageImpl mesg = (MessageImpl) messages.get(i);
                if (sink == null || sink.matches(mesg)) {
                    messages.remove(i);
                    msg = mesg;
                    break;
                }
            }
            if (JmsServer.debug)
                System.out.println("JMS: SERVER: Handler " + handler.handlerId + ": Session " + session + ": Queue '"
                  + getName() + "': Response: " + msg);
        }
        // Return message outside of the lock
        handler.returnMessage(slot, msg, methodId);
    }

    /** Called by the client handler to receive a message with timeout. */
    void receiveMessageTimeout(ClientRequestHandler handler, int session, int slot,
           MessageSelector sink, long timeout, byte methodId)
      throws JMSException {

        MessageImpl msg = null;
        synchronized (messages) {
            if (JmsServer.debug)
                System.out.println("JMS: SERVER: Handler " + handler.handlerId + ": Session " + session + ": Queue '"
                  + getName() + "': Get message with selector '"
                  + sink + "': Queue content: " + messages);
            for (int i = 0 ; i < messages.size() ; i++) {
                MessageImpl mesg = (MessageImpl) messages.get(i);
                if (sink == null || sink.matches(mesg)) {
                    messages.remove(i);
                    msg = mesg;
                    if (JmsServer.debug) {
                        System.out.println("JMS: SERVER: Handler " + handler.handlerId
                          + ": Session " + session
                          + ": Queue '"+getName() + "': Response: " + msg);
                    }
                    break;
                }
            }

            if (msg == null)
                addPendingReceive(new PendingInvocation(handler, session, slot, sink, timeout, methodId));
        }

        // If there's a message to return, do so outside of the lock
        // on the message queue
        if (msg != null)
            handler.returnMessage(slot, msg, methodId);
    }

    /** Adds the specified PendingInvocation to the list of pending receives.
     */
    protected void addPendingReceive(PendingInvocation inv) {
        // Re-entering the lock is fine when the caller already holds messages.
        synchronized (messages) {
            pendingReceives.add(inv);
            // Here the timestamp field carries the receive timeout in milliseconds, and the
            // deadline is derived from it.
            if (inv.timestamp > 0) {
                inv.deadline = System.currentTimeMillis() + inv.timestamp;
                // The expiry task is started lazily. waitForExpiry sets it back to null once no
                // receives remain.
                if (expiryTask == null) {
                    expiryTask = new ListenerNotifier(this);
                    server.getServer().getThreadPool().launch(expiryTask);
                }
                // If the task is sleeping past this deadline, it is woken to recompute its wait.
                // Example: next wake at now+5000 and a new deadline at now+1000 triggers the
                // notify.
                if (expiryTask.lastNotifyTime > inv.deadline)
                    messages.notify();
            }
        }
    }

    /** Receives a matching message, waiting up to timeout milliseconds
     * (0 waits without limit, -1 does not wait at all).
     */
    MessageImpl receiveMessageBlocking(AbstractJmsSession session,
       MessageSelector sink,
       long timeout,
       byte sessionMode)
      throws JMSException {
        MessageImpl msg;
        PendingInvocation invoc;

        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                msg = (MessageImpl) messages.get(i);
                if (sink == null || sink.matches(msg)) {
                    messages.remove(i);
                    return msg;
                }
            }

            // A timeout of -1 means poll only: no pending receive is registered.
            if (timeout == -1)
                return null;

            /* If no messages are present, add pending invocation, and block */
            invoc = new PendingInvocation(session, sink, sessionMode);
            // The receive is registered under the messages lock, so a later enqueue can find it.
            // The wait itself happens on the invocation, outside that lock.
            addPendingReceive(invoc);
        }

        synchronized (invoc) {
            try {
                // A timeout of 0 waits without limit. An interrupt ends the wait like a timeout.
                if (invoc.result == null) {
                    if (timeout == 0)
                        invoc.wait();
                    else
                        invoc.wait(timeout);
                }
            } catch (InterruptedException ignored) {
            }
        }

        synchronized (messages) {
            // This covers the timeout and interrupt cases. If a result was already delivered,
            // the invocation has been removed and this does nothing.
            pendingReceives.remove(invoc);
        }

        return invoc.result;
    }

    /** Reads a series of messages from the given InputStream in the
     * format produced by writeMessages. Added messages will be added
     * to the message repository, but no pending receives will be
     * served.
     */
    public void readMessages(InputStream in) throws IOException {
        // The file starts with the format version byte 2.
        if (in.read() != 2)
            throw new IOException("Not a message repository file");

        synchronized (messages) {
            int code;
            final DataInputStream din = new DataInputStream(in);
            // A type code of 0 (the end marker) or -1 (end of stream) stops reading. Messages are
            // appended as read, without reordering, filters, dispatch or a deliveryHandler.
            while ((code = in.read()) > 0)
                messages.add(MessageImpl.readMessage(code, in, din));
        }
    }

    /** Write all messages into out, in a format that can be read by
     * readMessages.
     */
    public void writeMessages(OutputStream out) throws IOException {
        // File format version
        out.write(2);

        synchronized (messages) {
            MessageImpl mi;
            final DataOutputStream dout = new DataOutputStream(out);
            for (int i = 0; i < messages.size(); ++i) {
                mi = (MessageImpl) messages.get(i);
                // The reader treats a type code of 0 or less as the end, so every written type
                // code must be positive.
                out.write(mi.getMessageType());
                mi.writeProperties(out, dout);
            }
            // This is the terminator readMessages stops on.
            out.write(0);   // end of message repository file
        }
    }

    /** Returns an enumeration of all messages in this repository matching
     * the (optional) selector.
     */
    public synchronized Enumeration browse(MessageSelector selector) {
        // Both the repository monitor and the messages lock are held. The result is a copy that
        // does not follow later changes.
        synchronized (messages) {
            if (selector == null)
                return Collections.enumeration(new ArrayList(messages));

            ArrayList iv = new ArrayList();
            for (int i = 0; i < messages.size(); ++i) {
                MessageImpl msg = (MessageImpl) messages.get(i);
                if (selector.matches(msg))
                    iv.add(msg);
            }

            return Collections.enumeration(iv);
        }
    }

    public String toString() {
        return "MessageRepository " + getName();
    }

    public void removeSessionReceivers(AbstractJmsSession session) {
        synchronized (messages) {
            for (int i = 0; i < pendingReceives.size(); ++i) {
                PendingInvocation inv = (PendingInvocation) pendingReceives.get(i);
                if (inv.target == session) {
                    pendingReceives.remove(i--);
                    // A null result wakes the session's blocked receives instead of leaving them
                    // waiting.
                    inv.deliverResult(null);
                }
            }
        }
    }

    public void removeSlotReceivers(ClientRequestHandler handler, int slot) {
        synchronized (messages) {
            for (int i = 0; i < pendingReceives.size(); ++i) {
                PendingInvocation inv = (PendingInvocation) pendingReceives.get(i);
                if (inv.owner == handler && inv.slot == slot) {
                    pendingReceives.remove(i--);
                    // A null result answers the slot's outstanding receive.
                    inv.deliverResult(null);
                }
            }
        }
    }

    /** Loads messages according to the persistence mode: either from a
     * single file, or from an incremental block store.
     */
    public void loadFromFile(String file) throws IOException {
        // Parent directories are created in every mode, including modes that store nothing.
        IOUtils.makeParentDirs(new File(file));
        switch (persistenceMode) {
            case 1:
                // In mode 1, a missing file simply means an empty repository.
                if (new File(file).exists()) {
                    FileInputStream fin = new FileInputStream(file);
                    try {
                        readMessages(fin);
                    } finally {
                        fin.close();
                    }
                }
                break;

            case 2:
            case 3:
                store = new BlockFile(file, 128);
                ((BlockFile)store).loadIndex();

                int[] tmpIds = store.listBlockIds();
                // read in each block from the persistent store
                for (int i = 0; i < tmpIds.length; i++) {
                    try {
                        ByteString bs = store.readBlock(tmpIds[i]);
                        // convert Blocks back into messages
                        MessageImpl newMsg = MessageImpl.fromBytes(bs.toByteArray(false));
                        // Setting retryCount to the block id plus one marks the message as stored,
                        // so enqueue does not write it again. enqueue also serves pending receives
                        // and filters in the same pass.
                        newMsg.retryCount = tmpIds[i] + 1;
                        newMsg.deliveryHandler = this;
                        enqueue(newMsg);
                    }
                    catch (JMSException e) {
                        // A message that cannot be rebuilt or queued keeps its block in the store.
                        System.err.println("Error reading message from persistent storage: " + e.getMessage());
                    }
                    catch (IOException e) {
                        System.err.println("Error reading message from persistent storage: " + e.getMessage());
                        // A block that cannot be read is removed from the store, and its data is
                        // dropped.
                        try { store.removeBlock(tmpIds[i]);
                        } catch (IOException e2) { }
                    }
                }
                break;

            default:
                break;
        }
    }

    /** Saves messages according to the persistence mode.
     */
    public void saveToFile(String file) throws IOException {
        switch (persistenceMode) {
            case 1: // full load / save
                // In mode 1 an empty queue deletes the file, so the next load starts empty instead
                // of reloading old messages.
                if (messages.isEmpty()) {
                    new File(file).delete();
                } else {
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        writeMessages(fout);
                    } finally {
                        fout.close();
                    }
                }
                return;
            case 2: // save new messages, ie ones not yet in persistence
                synchronized (messages) {
                    MessageImpl message;
                    if (store != null) {
                          for (int i = 0; i < messages.size(); i++) {
                                message = (MessageImpl) messages.get(i);
                                // Every queued message not yet stored is written here, whatever
                                // its delivery mode.
                                if (message.retryCount <= 0) {
                                    message.retryCount = store.addBlock(new ByteString(message.toBytes()))+1;
                                }
                         }
                    }
                    // Leaving the switch falls through to the store sync below. Case 1 and default
                    // return before the sync.
                    break;
                }
            case 3: // nothing to do, already persisted
                break;

            default:
                return;
        }

        // write everything out to disk
        if (store != null)
            store.sync();
    }

    /** Flushes everything written to the persistent store to disk
     * and then closes it.
     */
    public void flushAndClose() throws IOException {
         if (store != null) {
             store.sync();
             store.close();
         }
    }

    /** Removes a message from persistent storage, using the block id
     *  stored in the message to identify it
     */
    public void deletePersistent(MessageImpl message) throws JMSException {
        if (message.retryCount > 0 && store != null) {
            try {
                // The block id is retryCount minus one.
                store.removeBlock(message.retryCount - 1);
            } catch (IOException e) {
                throw new JMSException("IO Error deleting message from persistent storage: " + e.getMessage());
            } finally {
                // retryCount is reset even when removal fails, so a repeated call does nothing.
                message.retryCount = 0;
            }
        }
    }

    /** Called repeatedly by the expiry task: delivers a null result to
     * pending receives whose deadline has passed, then waits until the
     * next deadline. Returns false once no receives are pending.
     */
    public boolean waitForExpiry(ListenerNotifier notifier) {
        long now = System.currentTimeMillis();
        long nextNotify = 0;
        PendingInvocation inv;

        synchronized (messages) {
            if (pendingReceives.isEmpty()) {
                // Clearing the field lets the next timed receive start a fresh task. Returning
                // false stops this one.
                expiryTask = null;
                return false;
            }
            for (int i = 0; i < pendingReceives.size(); i++) {
                inv = (PendingInvocation) pendingReceives.get(i);
                // A deadline of 0 means none. Expired receives get a null result and are dropped.
                if (inv.deadline > 0 && inv.deadline < now) {
                    inv.deliverResult(null);
                    pendingReceives.remove(inv);
                    i--;
                } else if (inv.deadline > 0
                  && (nextNotify < now || nextNotify > inv.deadline)) {
                    nextNotify = inv.deadline;
                }
            }
            if (nextNotify == 0)
                nextNotify = now + 5000;
            // addPendingReceive compares new deadlines against this to decide whether to wake the
            // task early.
            notifier.lastNotifyTime = nextNotify;
            long wait = nextNotify - now;
            if (wait > 0) {
                try {
                    // Waiting on messages releases the lock, so enqueue and receive can proceed
                    // meanwhile.
                    messages.wait(wait);
                } catch (InterruptedException e) {}
            }
            return true;
        }
    }

    public abstract void deliver(MessageImpl message) throws JMSException;

    protected abstract String getName();

    private final void init() {
        messages = new ArrayList();
        pendingReceives = new ArrayList();
        // The default is incremental persistence. store stays null, and nothing is persisted,
        // until loadFromFile opens it.
        persistenceMode = 2;
    }

    public MessageRepository(JmsServer server) {
        init();
        this.server = server;
    }
}
