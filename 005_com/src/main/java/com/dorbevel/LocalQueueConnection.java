package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * Queue connection to a JmsServer in the same process. It uses the server's queues directly
 * instead of a network link.
 */
public class LocalQueueConnection extends DorbevelQueueConnection {
    private JmsServer server;

    /**
    This is only set if a certain clientId was registered at
    this <tt>LocalQueueConnection</tt>.
    */
    private JmsClient clientRegistration;

    public LocalQueueConnection(String name, JmsServer server, String clientId)
        throws JMSException, InstantiationException {
        super(name, server.getContext().getAddress(),
            server.getContext().getPort(), "<local>", "<local>", clientId);
        this.server = server;
        // The connection id comes from the server and is written into idHigh of every message
        // sent.
        this.connectionId = server.nextId();
    }

    /**
     * There is no remote link to establish, so only the closed state is checked.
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
        DorbevelMessage message, boolean overrideClosed)
        throws JMSException {
        // overrideClosed allows a send to go through after close.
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

        // A message that already has an idLow keeps it. Otherwise the next value of the
        // ConnectionDelegate sequence is assigned.
        if (message.idLow == 0) {
            message.idLow = ConnectionDelegate.messageIdSequence++;
        }

        message.idHigh = connectionId;
        server.sendToQueue(destination.getName(), message.copy());
    }

    public DorbevelMessage createConsumer(String destinationName,
        AbstractJmsSession session, String selector, long timeout, byte ackMode,
        boolean unusedFlag)
        throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        // If the connection is not started within the timeout, the caller gets null, as if no
        // message had arrived.
        if (!waitForStart(timeout)) {
            return null;
        }

        MessageQueue queue = server.findQueue(destinationName);

        if (queue == null) {
            throw new InvalidDestinationException(new StringBuffer().append("No such queue: ")
                                                                    .append(destinationName)
                                                                    .toString());
        }

        // With no selector, null is passed instead of a compiled selector.
        DorbevelMessage message = queue.receive(session,
                (selector == (String) null)
                ? null
                : MessageSelector.compileCached(selector), timeout, ackMode);

        if (message != null) {
            DorbevelMessage copy = message.copy();

            // Under client acknowledgement, the returned copy keeps a link to the queued message.
            // deliverBatch later uses this link to acknowledge or redeliver the message.
            if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
                copy.originalMessage = message;
            }

            return copy;
        }

        return null;
    }

    /**
     * Closing twice does nothing. The client registration is released in the finally block even if
     * super.close fails, so the client id can be claimed again.
     */
    public void close() throws JMSException {
        if (!closed) {
            try {
                super.close();
            } finally {
                if (clientRegistration != null) {
                    // deregister the current connection from the client
                    clientRegistration.setOwner(null);
                    clientRegistration = null;
                }
            }
        }
    }

    public void unsubscribe(String destinationName) throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        server.getOrCreateQueue(destinationName);
    }

    public QueueBrowser createQueueBrowser(QueueSessionImpl session,
        DorbevelQueue queue, MessageSelector selector)
        throws InvalidDestinationException, JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("QueueConnection is closed");
        }

        ServerQueueConsumer serverQueue = server.findQueue(queue.getQueueName());

        if (serverQueue == null) {
            throw new InvalidDestinationException(new StringBuffer().append("No such queue: ")
                                                                    .append(queue.getQueueName())
                                                                    .toString());
        }

        return new LocalQueueBrowser(queue, selector, serverQueue);
    }

    /**
     * Settles the messages from start up to, but excluding, end; start 2 and end 5 settle indices
     * 2, 3 and 4. Each linked original is acknowledged, or redelivered when acknowledge is false,
     * through its own connection. The link is then cleared so the message is not settled twice.
     */
    public void deliverBatch(DorbevelMessage[] messages, int start, int end,
        boolean acknowledge) throws JMSException {
        for (int i = start; i < end; i++) {
            DorbevelMessage message = (DorbevelMessage) messages[i];

            if (message.originalMessage != null) {
                if (acknowledge == false) {
                    message.originalMessage.connection.redeliver(message.originalMessage);
                } else {
                    message.originalMessage.connection.acknowledge(message.originalMessage);
                }

                message.originalMessage = null;
            }
        }
    }

    public String toString() {
        return new StringBuffer().append("Local ").append(super.toString())
                                 .toString();
    }

    protected void registerClientId(String clientId)
        throws InvalidClientIDException, JMSException {
        JmsClient client = server.getClient(clientId);

        // The ownership check and setOwner run under the client's lock, so two connections cannot
        // both take the same id.
        synchronized (client) {
            if (client.isOwnerAvailable(false)) {
                throw new InvalidClientIDException(new StringBuffer().append("Client '")
                                                                     .append(clientId)
                                                                     .append("' is already connected")
                                                                     .toString());
            } else {
                client.setOwner(this);
            }
        }

        // Kept so close can release the client id.
        clientRegistration = client;
    }

    public synchronized boolean hasTemporaryQueues() {
        return false;
    }

    protected void closeChildSession(AbstractJmsSession session)
        throws JMSException {
        server.broadcast(session);
    }

    public ThreadPool getWorkerGroup() {
        return server.getServer().getWorkerGroup();
    }
}
