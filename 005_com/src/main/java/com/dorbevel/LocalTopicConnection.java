/*
 * Topic connection that calls a JmsServer in the same process directly and has no delegate, so
 * getDelegate always throws. Each send stamps the message with a number from one class-wide
 * sequence and with this connection's id, then hands a copy to the server for distribution to the
 * topic. A client id given at construction claims a JmsClient for this connection alone;
 * createSubscriber and removeDurable need that claim, and close releases it. The registered flag
 * records whether the server holds this connection in its local list: deleteSubscriber adds it and
 * stop removes it.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TopicSubscriber;

public class LocalTopicConnection extends DorbevelTopicConnection {
    private JmsServer server;
    /**
     * True while the server lists this connection as a local connection; set in deleteSubscriber
     * and cleared in stop.
     */
    private boolean registered;

    /**
    This is only set, if a certain clientId was registered at
    this <tt>LocalTopicConnection</tt>
    */
    private JmsClient clientRegistration;
    /**
     * Static and only changed under the class lock in sendMessage, so all local topic connections
     * draw their message numbers from this one sequence.
     */
    private static int messageIdSequence = 1;

    public LocalTopicConnection(String name, JmsServer server, String clientId)
        throws IOException, InstantiationException, JMSException {
        super(name, server.getContext().getAddress(),
            server.getContext().getPort(), clientId);
        this.server = server;
        // This server-assigned id is written into idHigh of every message sent and appears in the
        // debug output.
        this.connectionId = server.nextId();

        // Registration runs after the superclass constructor, so a client id that is already owned
        // makes construction fail with InvalidClientIDException.
        if (clientId != null) {
            registerClientId(clientId);
        }
    }

    /**
     * Does nothing for a local connection.
     */
    public void run() {
    }

    public void sendMessage(DorbevelDestination destination,
        DorbevelMessage message, boolean overrideClosed)
        throws JMSException {
        // The number is taken before the closed check, so a send rejected below still uses up a
        // sequence value.
        synchronized (LocalTopicConnection.class) {
            message.idLow = messageIdSequence++;
        }

        // Passing overrideClosed as true lets a send go through on a closed connection.
        if (closed && (overrideClosed == false)) {
            throw new javax.jms.IllegalStateException("TopicConnection is closed");
        }

        message.idHigh = connectionId;
        // Both ids are set on the message before copy() is called, and the server receives the
        // copy.
        server.distributeTopicMessage(this, destination.getName(),
            message.copy());
    }

    /**
     * Does nothing for a local connection.
     */
    public void sendDirect(DorbevelDestination destination,
        DorbevelMessage message) {
    }

    /**
     * On the first call, or on the first call after stop, adds this connection to the server's
     * local list; later calls do nothing while registered is true.
     */
    public void deleteSubscriber(String name) {
        // no check for closed at this point
        if (!registered) {
            registered = true;
            server.addLocalConnection(this);
        }
    }

    /**
     * Throws on a closed connection, so close must call stop before super.close() while closed is
     * still false.
     */
    public void stop() throws JMSException {
        if (closed) {
            throw new javax.jms.IllegalStateException("TopicConnection is closed");
        }

        super.stop();

        // Removes the server registration only if deleteSubscriber had made one, and resets the
        // flag so a later deleteSubscriber registers again.
        if (registered) {
            server.removeLocalConnection(this);
            registered = false;
        }
    }

    /**
     * Only acts while closed is false, so repeated calls do nothing after a successful close.
     */
    public void close() throws JMSException {
        if (!closed) {
            if (JmsServer.debug) {
                System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ")
                                                     .append(connectionId)
                                                     .append(": Closing (")
                                                     .append(clientRegistration)
                                                     .append(")").toString());
            }

            try {
                stop();
                super.close();
            } finally {
                // Runs in finally, so the client's owner is cleared even when stop or super.close
                // throws.
                if (clientRegistration != null) {
                    // deregister the current connection from the client
                    clientRegistration.setOwner(null);
                    clientRegistration = null;
                }
            }
        }
    }

    public javax.jms.TopicSubscriber createSubscriber(
        JmsTopicSession session, DorbevelTopic topic, String name,
        String selector, boolean noLocal)
        throws InvalidDestinationException, InvalidSelectorException, JMSException  {
        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("JMS: SERVER: Handler ")
                                                 .append(connectionId)
                                                 .append(": Session ")
                                                 .append(((AbstractJmsSession) session).sessionId)
                                                 .append(": Create local durable subscriber: Topic: ")
                                                 .append(topic.getTopicName())
                                                 .append(", Name: ")
                                                 .append(name)
                                                 .append(", selector: ")
                                                 .append(selector)
                                                 .append(", no local: ")
                                                 .append(noLocal).toString());
        }

        // Durable subscriptions need a registered client id; the message shows connectionName, or
        // "unknown" when it is null.
        if (clientRegistration == null) {
            throw new InvalidDestinationException(new StringBuffer().append("clientID is not set and required for ")
                                                                    .append("durable topic subscriptions, call setClientID(...) ")
                                                                    .append("or configure the connection factory used to define ")
                                                                    .append("a client identity (")
                                                                    .append(((connectionName == null) ? "unknown" : connectionName))
                                                                    .append(")")
                                                                    .toString());
        }

        // The server lock covers both the topic lookup and the durable subscription lookup, the
        // same lock removeDurable takes; a null selector passes no compiled selector, otherwise it
        // is compiled through the cache.
        synchronized (server) {
            return new ServerTopicSubscriber(session, topic, selector, noLocal,
                clientRegistration.getDurableSubscription(server.findTopic(
                        topic.getTopicName()), name,
                    (selector == (String) null)
                    ? null
                    : MessageSelector.compileCached(selector)));
        }
    }

    /**
     * Claims the named JmsClient for this connection.
     */
    protected void registerClientId(String clientId)
        throws InvalidClientIDException, JMSException {
        JmsClient client = server.getClient(clientId);

        // The availability check and setOwner run under the client's monitor, so two connections
        // registering the same id cannot both claim it.
        synchronized (client) {
            // An available owner always ends in an exception: InternalError when it is a closed
            // LocalTopicConnection, InvalidClientIDException in every other case.
            if (client.isOwnerAvailable(false)) {
                Object owner = client.getOwner();

                if (owner instanceof LocalTopicConnection) {
                    if (((LocalTopicConnection) owner).closed) {
                        throw new InternalError("LocalTopicConnection was closed but still attached to client");
                    }
                }

                throw new InvalidClientIDException(new StringBuffer().append("Client '")
                                                                     .append(clientId)
                                                                     .append("' is already connected")
                                                                     .toString());
            } else {
                client.setOwner(this);
            }
        }

        // Assigned only after the claim succeeds, so a failed registration leaves
        // clientRegistration null.
        this.clientId = clientId;
        clientRegistration = client;
    }

    /**
     * Removes a named durable subscription through the client registration, under the same server
     * lock as createSubscriber.
     */
    public void removeDurable(String name) throws JMSException {
        if (clientRegistration == null) {
            throw new InvalidDestinationException("clientID is not set and required for durable topic subscriptions, call " + "setClientID(...) or configure the connection factory used to define " + "a client identity");
        }

        synchronized (server) {
            clientRegistration.unsubscribe(name);
        }
    }

    /**
     * Always throws, since a local connection has no delegate.
     */
    public ConnectionDelegate getDelegate() throws JMSException {
        throw new JMSException("Local state, no connection exists");
    }

    /**
     * A closing child session is passed to server.broadcast.
     */
    protected void closeChildSession(AbstractJmsSession session)
        throws JMSException {
        server.broadcast(session);
    }

    /**
     * Does nothing; durable subscriptions are removed through removeDurable.
     */
    public void unsubscribeDurable(String name) throws JMSException {
    }

    /**
     * The worker pool is taken from the server's own server object.
     */
    public ThreadPool getWorkerGroup() {
        return server.getServer().getWorkerGroup();
    }
}
