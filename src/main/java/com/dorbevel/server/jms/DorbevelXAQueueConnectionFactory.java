/*
 * Creates XA queue connections, choosing an in-process connection when the factory's address and
 * port match the local JMS server it was configured with, and a networked connection otherwise.
 * Both create methods apply the same matching test, and the generic createXAConnection methods
 * delegate to them. Name, server, address, port, credentials and clientID come from the queue
 * connection factory superclass.
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.QueueFactoryConfig;
import com.dorbevel.DorbevelXAQueueConnection;
import com.dorbevel.XAQueueConnectionImpl;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class DorbevelXAQueueConnectionFactory
    extends DorbevelQueueConnectionFactory
    implements XAQueueConnectionFactory, Serializable
{
    public static final long serialVersionUID = -6510535005528453249L;

    public XAQueueConnection createXAQueueConnection()
        throws JMSException
    {
        DorbevelXAQueueConnection result = null;

        try
           {
            // The port must match in either address alternative.
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                                   port == server.getConfig().getPort())
            {
                // local connection
                return new XAQueueConnectionImpl(name, server, clientID);
            }
        }
        catch (UnknownHostException e)
        {
            // we can continue with the remote connection
        }
        catch (InstantiationException x)
        {
            // let's try the remote one
        }
        // remote connection
        result = new DorbevelXAQueueConnection(name, address, port, username, password, clientID);
        // Connecting before returning means a failure to reach the server surfaces from this call
        // rather than on first use.
        result.ensureConnected();
        return result;
    }

    public XAQueueConnection createXAQueueConnection(String userName, String password)
        throws JMSException
    {
        DorbevelXAQueueConnection result = null;

        try
           {
            // Same test as the no-argument variant, but the local path first authenticates the
            // given credentials with the server, and the remote path passes them instead of the
            // factory's stored username and password.
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                                   port == server.getConfig().getPort())
            {
                // local connection
                server.authenticate(userName,password);
                return new XAQueueConnectionImpl(name, server, clientID);
            }
        }
        catch (UnknownHostException e)
        {
            // we can continue with the remote connection
        }
        catch (InstantiationException x)
        {
            // let's try the remote one
        }
        // remote connection
        result = new DorbevelXAQueueConnection(name, address, port, userName, password,clientID);
        result.ensureConnected();
        return result;
    }

    public XAConnection createXAConnection()
        throws JMSException
    {
        return createXAQueueConnection();
    }

    public XAConnection createXAConnection(String userName, String password)
        throws JMSException
    {
        return createXAQueueConnection(userName, password);
    }

    public DorbevelXAQueueConnectionFactory(InetAddress address, int port,
                                            String user, String pass)
    {
        super(address, port, user, pass);
    }

    /**
     * Exceptions come from the superclass while it reads the factory configuration.
     */
    public DorbevelXAQueueConnectionFactory(QueueFactoryConfig si, JmsServer server)
        throws UnknownHostException, InstantiationException
    {
        super(si, server);
    }
}
