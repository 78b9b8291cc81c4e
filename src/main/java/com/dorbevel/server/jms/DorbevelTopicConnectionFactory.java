/*
 * Builds JMS topic connections from a stored host, port, id, credentials and client ID. Each
 * create method first tries an in-process LocalTopicConnection, which is used when a server has
 * been set and the factory's address and port name that server. Otherwise it falls back to a
 * multicast connection for multicast addresses or a remote connection for any other address. The
 * factory is Serializable: readObject re-resolves the configured host on the receiving side, and
 * the server reference is not carried across.
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.LocalTopicConnection;
import com.dorbevel.MulticastTopicConnection;
import com.dorbevel.RemoteTopicConnection;
import com.dorbevel.TopicFactoryConfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * A TopicConnectionFactory.
 */

public class DorbevelTopicConnectionFactory implements TopicConnectionFactory, Serializable
{
    public static final long serialVersionUID = -6510535005528453245L;

    protected InetAddress address;
    protected int port;
    protected long id;

    protected String username;
    protected String password;
    protected String clientID;

    protected String name;

    protected String configHost;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (JmsServer.debug)
            System.out.println("JMS: CLIENT: Received TopicConnectionFactory with host="+configHost+" port="+port+" location="+name);
        if (configHost != null)
        {
            if (configHost.equals("0.0.0.0"))
                address = InetAddress.getByName("127.0.0.1");
            else {
                address = InetAddress.getByName(configHost);
                if (JmsServer.debug)
                    System.out.println("JMS: CLIENT: Resolved TopicConnectionFactory host to "+address);
            }
        }
    }

    /**
     * server is transient, so a deserialized factory always takes the multicast or remote path.
     */
    protected transient JmsServer server;

    public void setServer(JmsServer server)
    {
        this.server = server;
    }

    public TopicConnection createTopicConnection() throws JMSException
    {
        return createConnection(false);
    }

    public TopicConnection createConnection(boolean noClientId) throws JMSException
    {
        try
        {
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0"))) ||
                                   (address.equals(InetAddress.getLocalHost()) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                port == server.getConfig().getPort())
                return new LocalTopicConnection(name, server, noClientId ? null : clientID);
        }
        catch (IOException x)
        {
            // let's try the remote one
        }
        catch (InstantiationException x)
        {
            // let's try the remote one
        }

        // This block is reached when there is no server, the address or port does not match, or a
        // lookup or local construction failed in the block above.
        try
        {
            // A multicast address uses id and no credentials. Any other address uses username and
            // password.
            if (address.isMulticastAddress())
            {
                return new MulticastTopicConnection(name, address, port, id, noClientId ? null : clientID);
            }
            else
            {
                // The stored username and password go to the remote connection.
                return new RemoteTopicConnection(name, address, port, username, password, noClientId ? null : clientID);
            }
        }
        catch (IOException x)
        {
            // The cause of the IOException is not passed on. Callers see only "Unable to connect".
            throw new JMSException("Unable to connect");
        }
    }

    public TopicConnection createTopicConnection(String userName, String password) throws JMSException
    {
        try
        {
            // The port must match in either address alternative.
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                                   port == server.getConfig().getPort())
            {
                // Credentials are checked against the server only on the local path. On the remote
                // path they are passed to the connection.
                server.authenticate(userName,password);
                return new LocalTopicConnection(name, server, clientID);
            }
        }
        catch (IOException x)
        {
            // let's try the remote one
        }
        catch (InstantiationException x)
        {
            // let's try the remote one
        }

        try
        {
            if (address.isMulticastAddress())
            {
                return new MulticastTopicConnection(name, address, port, id, clientID);
            }
            else
            {
                // The caller's credentials are used instead of the stored ones.
                return new RemoteTopicConnection(name, address, port, userName, password, clientID);
            }
        }
        catch (IOException x)
        {
            throw new JMSException("Unable to connect");
        }
    }

    public Connection createConnection() throws JMSException
    {
        return createTopicConnection();
    }

    public Connection createConnection(String userName, String password) throws JMSException
    {
        return createTopicConnection(userName, password);
    }

    public String toString()
    {
        StringBuffer s=new StringBuffer();
        s.append("Orion TopicConnectionFactory ");
        // This yields text of the form address:port:id after the prefix.
        s.append(address);
        s.append(':');
        s.append(port);
        s.append(':');
        s.append(id);
        return s.toString();
    }

    public DorbevelTopicConnectionFactory(TopicFactoryConfig si, JmsServer server)
        throws UnknownHostException, InstantiationException
    {
        configHost = si.getHost();
        name = si.getLocation();
        if (configHost == null)
            configHost = server.getConfig().getAddress().getHostAddress();
        if (configHost.equals("0.0.0.0"))
        {
            /* wildcard host: connect through the loopback address */
            address = InetAddress.getByName("127.0.0.1");
        }
        else
            address = InetAddress.getByName(configHost);
        // The port is copied as given. XMLJMSServerConfig.registerConsumerSpec replaces a port of
        // 0 or less with the server's port before the config reaches here.
        port = si.getPort();
        username = si.getUsername();
        password = si.getPassword();
        id = si.getId();
        clientID = si.getClientId();
        this.server = server;
    }

    /**
     * configHost stays null, so readObject keeps the serialized address.
     */
    public DorbevelTopicConnectionFactory(InetAddress address, int port, int id,
                                          String user, String pass)
    {
        // The int id is widened to the long field. No server is set, so connections from this
        // factory never take the local path.
        this.address = address;
        this.port = port;
        this.id = id;
        this.username = user;
        this.password = pass;
    }
}
