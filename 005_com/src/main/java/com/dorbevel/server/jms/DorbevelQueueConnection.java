/*
 * A client-side QueueConnection that reaches the JMS server at address:port over a socket. The
 * ConnectionDelegate is created lazily by ensureConnected the first time a consumer, send,
 * unsubscribe or delegate call needs it. close tears the delegate down through disconnect. Factory
 * methods for sessions, browsers and connection consumers refuse to work once the connection is
 * closed. Temporary queues live in a list guarded by this object's lock. Adding the first one
 * starts a ConnectionReader thread, and incoming messages are routed to the matching temporary
 * queue by messageId through sendToTemporaryQueue.
 */
package com.dorbevel.server.jms;

import com.dorbevel.BaseConnection;
import com.dorbevel.ConnectionDelegate;
import com.dorbevel.ConnectionMessage;
import com.dorbevel.ConnectionReader;
import com.dorbevel.DorbevelMessage;
import com.dorbevel.JmsQueueBrowser;
import com.dorbevel.JmsServer;
import com.dorbevel.MessageSelector;
import com.dorbevel.BrowserEnumeration;
import com.dorbevel.QueueServerSession;
import com.dorbevel.QueueSessionImpl;
import com.dorbevel.SocketTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class DorbevelQueueConnection extends BaseConnection implements QueueConnection {
    protected InetAddress address;
    protected int port;
    protected String username;
    protected String password;
    public QueueServerSession consumer;
    /**
     * Null until ensureConnected opens the socket, and reset to null by disconnect.
     */
    private ConnectionDelegate connection;
    /**
     * Created on the first createTemporaryQueue call; until then it is null.
     */
    List temporaryQueues;

    public DorbevelQueueConnection(String name, InetAddress address, int port, String username, String password, String clientId)
            throws JMSException {
        super(name, clientId);
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void stop() throws JMSException {
        if (this.closed)
            throw new javax.jms.IllegalStateException("QueueConnection is closed");

        super.stop();
    }

    public void close() throws JMSException {
        // Repeated calls do nothing, and the finally block shuts the socket delegate down even if
        // the superclass close throws.
        if (!this.closed) {
            try {
                super.close();
            } finally {
                this.disconnect();
            }
        }
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        if (this.closed)
            throw new javax.jms.IllegalStateException("QueueConnection is closed");

        // The connection consumer is returned without being added as a child, unlike sessions.
        return new QueueServerSession(this, queue, messageSelector, sessionPool, maxMessages);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        if (this.closed)
            throw new javax.jms.IllegalStateException("QueueConnection is closed");

        QueueSessionImpl retVal = new QueueSessionImpl(this, transacted, acknowledgeMode);
        this.addChild(retVal);
        return retVal;
    }

    public BrowserEnumeration openConsumer(JmsQueueBrowser queueBrowser) throws JMSException {
        // Lazy connect: the first such call opens the socket.
        if (this.connection == null)
            this.ensureConnected();

        return this.connection.openConsumer(queueBrowser);
    }

    public void closeConsumer(BrowserEnumeration browserEnumeration) throws JMSException {
        if (this.connection == null)
            this.ensureConnected();

        this.connection.closeConsumer(browserEnumeration);
    }

    public void sendMessage(DorbevelDestination destination, DorbevelMessage message, boolean fromTemporarySession) throws JMSException {
        if (this.connection == null)
            this.ensureConnected();

        this.connection.sendMessage(destination, message, false);
    }

    public void unsubscribe(String name) throws JMSException {
        if (this.connection == null)
            this.ensureConnected();

        this.connection.unsubscribe(name);
    }

    public QueueBrowser createQueueBrowser(QueueSessionImpl session, DorbevelQueue queue, MessageSelector messageSelector) throws InvalidDestinationException, JMSException {
        if (this.closed)
            throw new javax.jms.IllegalStateException("QueueConnection is closed");

        return new JmsQueueBrowser(session, queue, messageSelector);
    }

    /**
     * Fails on a closed connection even if a delegate already exists. Otherwise it opens the
     * socket once, logs in with the stored credentials, links the delegate back to this
     * connection, copies its connection id and registers the client id if one is set.
     */
    public void ensureConnected() throws JMSException {
        if (this.closed)
            throw new javax.jms.IllegalStateException("QueueConnection is closed");

        if (this.connection == null) {
            try {
                this.connection = new ConnectionDelegate(new SocketTransport(new Socket(this.address, this.port)), this.username, this.password);
                this.connection.queueConnection = this;
                this.connectionId = this.connection.getConnectionId();
                if (JmsServer.debug)
                    System.out.println("JMS: CLIENT: Connected " + this.connectionId + " (" + (this.clientId == null ? "unidentified" : this.clientId) + ")");

                if (this.clientId != null)
                    this.connection.registerClientId(this.clientId);

            } catch (IOException e) {
                // The address and port in the message identify which server could not be reached.
                throw new JMSException("Unable to connect to JMSServer (" + this.address + ":" + this.port + ")");
            }
        }

        // After the block the delegate is known to be set, so callers may use it directly.
        if (this.connection == null)
            throw new NullPointerException("Connection was null");
    }

    public void disconnect() {
        if (this.connection != null) {
            // Shuts the delegate down and clears the field, so a later ensureConnected on an open
            // connection builds a new socket.
            this.connection.shutdown();
            this.connection = null;
        }
    }

    public String toString() {
        return this.connection != null ? "QueueConnection " + this.connection : "QueueConnection " + this.address + ":" + this.port;
    }

    protected void registerClientId(String clientId) throws InvalidClientIDException, JMSException {
        // ensureConnected runs first, so the delegate is non-null when the id is registered.
        this.ensureConnected();
        this.connection.registerClientId(clientId);
    }

    public ConnectionDelegate getDelegate() throws JMSException {
        ConnectionDelegate retVal;
        // ensureConnected either leaves the field set or throws, so the loop ends after one pass
        // unless another thread clears the field through disconnect in between.
        for (retVal = this.connection; retVal == null; retVal = this.connection) {
            this.ensureConnected();
        }

        return retVal;
    }

    public synchronized boolean hasTemporaryQueues() {
        // Reports false once the connection is closed, whatever the list holds.
        return !this.closed && this.temporaryQueues.size() > 0;
    }

    public synchronized DorbevelTemporaryQueue createTemporaryQueue(QueueSessionImpl session) throws JMSException {
        DorbevelTemporaryQueue retVal = new DorbevelTemporaryQueue(session);
        if (this.temporaryQueues == null) {
            this.temporaryQueues = new ArrayList();
        }

        this.temporaryQueues.add(retVal);
        // A new ConnectionReader starts whenever the list grows to exactly one entry, including
        // after all earlier temporary queues were removed.
        if (this.hasTemporaryQueues() && this.temporaryQueues.size() == 1)
            (new Thread(new ConnectionReader(this))).start();

        return retVal;
    }

    public synchronized void removeTemporaryQueue(DorbevelTemporaryQueue tempQueue) {
        if (this.temporaryQueues != null)
            this.temporaryQueues.remove(tempQueue);

    }

    /**
     * Routes a message to the local temporary queue whose messageId matches, and fails if that
     * queue is gone.
     */
    public void sendToTemporaryQueue(int messageId, DorbevelMessage message) throws JMSException {
        DorbevelTemporaryQueue tempQueue = this.findTemporaryQueue(messageId);
        if (tempQueue != null) {
            tempQueue.send(message, 1, 0, 0L);
        } else
            throw new JMSException("No such temporary queue: " + messageId + ", it is most likely closed/deleted");
    }

    /**
     * A linear search that reads each entry's messageId through ConnectionMessage. It returns the
     * first match, or null when there is no match or the list was never created.
     */
    public synchronized DorbevelTemporaryQueue findTemporaryQueue(int messageId) {
        if (this.temporaryQueues != null) {
            for (int x = 0; x < this.temporaryQueues.size(); ++x) {
                DorbevelTemporaryQueue temporaryQueue = (DorbevelTemporaryQueue) this.temporaryQueues.get(x);
                if (((ConnectionMessage) temporaryQueue).messageId == messageId)
                    return temporaryQueue;
            }

            return null;
        } else {
            return null;
        }
    }
}
