package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.LocalQueueConnection;
import com.dorbevel.QueueConnectionConfig;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * server is transient, so a deserialized factory always connects over a socket.
 */
public class DorbevelQueueConnectionFactory
        implements QueueConnectionFactory, Serializable {

    public static final long serialVersionUID = 143022994961415981L;
    protected InetAddress address;
    protected int port;
    protected String username;
    protected String password;
    protected String clientID;
    protected String name;
    protected transient JmsServer server;

    public DorbevelQueueConnectionFactory(QueueConnectionConfig config, JmsServer server)
            throws UnknownHostException, InstantiationException {
        String host = config.getHost();
        this.name = config.getName();
        // Without a configured host, the server's own bound address is used.
        if (host == null)
            host = server.getContext().getAddress().getHostAddress();

        // A wildcard bind address is replaced by loopback so that a client can connect to it.
        if (host.equals("0.0.0.0"))
            this.address = InetAddress.getByName("127.0.0.1");
        else
            this.address = InetAddress.getByName(host);

        this.port = config.getPort();
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.clientID = config.getClientID();
        this.server = server;
    }

    /**
     * Creates a QueueConnection with a default username.
     *
     * @return the QueueConnection.
     */
    public QueueConnection createQueueConnection() throws JMSException {
        return this.createConnection(false);
    }

    /**
     * Creates a QueueConnection.
     *
     * @param ignoreClientId whether to create the connection without the configured client id
     * @return the QueueConnection.
     */
    public QueueConnection createConnection(boolean ignoreClientId) throws JMSException {

        DorbevelQueueConnection connection = null;

        try {
            // Uses an in-process LocalQueueConnection when the port matches this server and the
            // address is the bound one, or loopback or the local host while the server binds
            // 0.0.0.0. Lookup failures fall back to a socket.
            if (this.server != null && (this.address.equals(this.server.getContext().getAddress()) || this.address.equals(InetAddress.getByName("127.0.0.1")) && this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0")) || this.address.equals(InetAddress.getLocalHost()) && this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && this.port == this.server.getContext().getPort())
                connection = new LocalQueueConnection(this.name, this.server, ignoreClientId ? null : this.clientID);

        } catch (UnknownHostException e) {
            // fall back to a socket connection
        } catch (InstantiationException e) {
            // fall back to a socket connection
        }

        // When ignoreClientId is set, null is passed, so no client id is registered.
        if (connection == null)
            connection = new DorbevelQueueConnection(this.name, this.address, this.port, this.username, this.password, ignoreClientId ? null : this.clientID);

        // Connects now, so a failure to reach the server is reported by this call.
        connection.ensureConnected();
        return connection;
    }

    /**
     * Creates a QueueConnection with the specified user identity.
     *
     * @param username the caller's user name
     * @param password the caller's password
     * @return a newly created queue connection
     * @throws JMSException if the QueueConnection cannot be created
     */
    public QueueConnection createQueueConnection(String username, String password) throws JMSException {
        // Similar local test, but without the local-host case. The local path first authenticates
        // the given credentials, not the configured ones.
        try {
            if (this.server != null && (this.address.equals(this.server.getContext().getAddress()) || this.address.equals(InetAddress.getByName("127.0.0.1")) && this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && this.port == this.server.getContext().getPort()) {
                this.server.authenticate(username, password);
                return new LocalQueueConnection(this.name, this.server, this.clientID);
            }
        } catch (UnknownHostException e) {
            // fall back to a socket connection
        } catch (InstantiationException e) {
            // fall back to a socket connection
        }

        // The socket path uses the caller's credentials together with the configured client id.
        DorbevelQueueConnection connection = new DorbevelQueueConnection(this.name, this.address, this.port, username, password, this.clientID);
        connection.ensureConnected();
        return connection;
    }

    public String toString() {
        return "Orion QueueConnectionFactory " + this.address + ":" + this.port;
    }
}
