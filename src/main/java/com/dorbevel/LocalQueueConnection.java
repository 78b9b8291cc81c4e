/*
 * Queue connection that calls a JmsServer in the same process directly: a send puts a copy onto
 * the named server queue, and a receive blocks on the server queue and returns a copy. Under
 * CLIENT_ACKNOWLEDGE the returned copy keeps a link to the server's message in parentMessage,
 * which forwardMessages later uses to redeliver or delete that message. Most operations first
 * reject a closed connection with IllegalStateException. applyClientId attaches this connection to
 * a JmsClient alone, and close releases it.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

public class LocalQueueConnection extends DorbevelQueueConnection {
    private JmsServer server;

    /**
    This is only set if a certain clientId was registered at
    this <tt>LocalQueueConnection</tt>.
    */
    private JmsClient clientRegistration;

    public LocalQueueConnection(String name, JmsServer server, String clientId)
        throws JMSException, InstantiationException {
        super(name, server.getConfig2().getAddress(),
            server.getConfig2().getPort(), "<local>", "<local>", clientId);
        this.server = server;
        // This server-allocated id becomes idHigh of every message sent.
        this.handlerId = server.allocateId();
    }

    /**
     * Only checks the closed flag; a local connection has no link to open.
     */
    public void ensureConnected() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }
    }

    public void start() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        super.start();
    }

    public void stop() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        super.stop();
    }

    public void sendMessage(DorbevelDestination destination,
        MessageImpl message, boolean overrideClosed)
        throws JMSException {
        // Passing overrideClosed as true lets a send go through on a closed connection.
        if (closed && (overrideClosed == false)) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("Adding message to ")
                                                 .append("'")
                                                 .append(destination)
                                                 .append("' to server")
                                                 .toString());
        }

        // A message that already has an idLow keeps it; only a zero idLow takes the next value
        // from the counter shared through ServerConnection.
        if (message.idLow == 0) {
            message.idLow = ServerConnection.nextMessageId.getAndIncrement();
        }

        // The ids are set before copy() is called, and the server queue receives the copy.
        message.idHigh = handlerId;
        server.sendToQueue(destination.getDestinationName(), message.copy());
    }

    /**
     * unusedFlag is ignored; null is returned when the connection is not started within the
     * timeout or no message is received.
     */
    public MessageImpl receiveMessage(String destinationName,
        AbstractJmsSession session, String selector, long timeout, byte ackMode,
        boolean unusedFlag)
        throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        // A connection that is not started in time returns null instead of throwing.
        if (!waitForStart(timeout)) {
            return null;
        }

        QueueDestination queue = server.findQueue(destinationName);

        if (queue == null) {
            throw new InvalidDestinationException(new StringBuffer().append("No such queue: ")
                                                                    .append(destinationName)
                                                                    .toString());
        }

        // The selector string is compiled on each call, here without the cache that the topic
        // connection uses.
        MessageImpl message = queue.receiveMessageBlocking(session,
                (selector == (String) null)
                ? null
                : MessageSelector.compile(selector), timeout, ackMode);

        if (message != null) {
            MessageImpl copy = message.copy();

            // Only CLIENT_ACKNOWLEDGE keeps the link to the server's message, which
            // forwardMessages needs to acknowledge or redeliver it later.
            if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
                copy.parentMessage = message;
            }

            return copy;
        }

        return null;
    }

    public void close() throws JMSException {
        // Only acts while closed is false, so a second close does nothing instead of throwing like
        // stop.
        if (!closed) {
            try {
                super.close();
            } finally {
                // Runs in finally, so the client's attachment is cleared even when super.close
                // throws.
                if (clientRegistration != null) {
                    // deregister the current connection from the client
                    clientRegistration.setAttachment(null);
                    clientRegistration = null;
                }
            }
        }
    }

    public void sendClientId(String destinationName) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        // Only calls server.getQueue for the name and discards the result; the client id is not
        // used.
        server.getQueue(destinationName);
    }

    /**
     * The selector arrives already compiled, so no compiling happens here, unlike in
     * receiveMessage.
     */
    public QueueBrowser createBrowser(QueueSessionImpl session,
        DorbevelQueue queue, MessageSelector selector)
        throws InvalidDestinationException, JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        QueueDestination serverQueue = server.findQueue(queue.getQueueName());

        if (serverQueue == null) {
            throw new InvalidDestinationException(new StringBuffer().append("No such queue: ")
                                                                    .append(queue.getQueueName())
                                                                    .toString());
        }

        return new QueueBrowserImpl(queue, selector, serverQueue);
    }

    /**
     * Handles messages from start up to but not including end; with start 0 and end 2 only indexes
     * 0 and 1 are processed.
     */
    public void forwardMessages(MessageImpl[] messages, int start, int end,
        boolean acknowledge) throws JMSException {
        for (int i = start; i < end; i++) {
            MessageImpl message = messages[i];

            // Messages without parentMessage, such as those not received under CLIENT_ACKNOWLEDGE,
            // are skipped.
            if (message.parentMessage != null) {
                // A false acknowledge hands the server's message back to its delivery handler, and
                // a true one deletes it as persistent.
                if (acknowledge == false) {
                    message.parentMessage.deliveryHandler.deliver(message.parentMessage);
                } else {
                    message.parentMessage.deliveryHandler.deletePersistent(message.parentMessage);
                }

                // Clearing the link makes a second call skip this message.
                message.parentMessage = null;
            }
        }
    }

    public String toString() {
        return new StringBuffer().append("Local ").append(super.toString())
                                 .toString();
    }

    /**
     * Claims the named JmsClient for this connection; unlike the topic version it does not assign
     * this.clientId.
     */
    protected void applyClientId(String clientId)
        throws InvalidClientIDException, JMSException {
        JmsClient client = server.getClient(clientId);

        // The readiness check and setAttachment run under the client's monitor, so two connections
        // cannot both claim one id.
        synchronized (client) {
            if (client.isReady(false)) {
                throw new InvalidClientIDException(new StringBuffer().append("Client '")
                                                                     .append(clientId)
                                                                     .append("' is already connected")
                                                                     .toString());
            } else {
                client.setAttachment(this);
            }
        }

        clientRegistration = client;
    }

    /**
     * Always false for a local connection.
     */
    public synchronized boolean hasTemporaryQueues() {
        return false;
    }

    protected void forwardSession(AbstractJmsSession session)
        throws JMSException {
        // A closing child session is passed to server.closeSession.
        server.closeSession(session);
    }

    public ThreadPool getWorkerThreadGroup() {
        return server.getServer().getThreadPool();
    }

    public JmsServer getBroker() {
        return server;
    }

    public void addMessageFilter(Queue queue, MessageFilter messageFilter)
        throws JMSException {
        // The filter is added to the server queue found by the queue's name.
        server.getQueue(queue.getQueueName()).addFilter(messageFilter);
    }

    public void removeMessageFilter(Queue queue, MessageFilter messageFilter)
        throws JMSException {
        // Removes the filter from the server queue found by the queue's name.
        server.getQueue(queue.getQueueName()).removeFilter(messageFilter);
    }
}
