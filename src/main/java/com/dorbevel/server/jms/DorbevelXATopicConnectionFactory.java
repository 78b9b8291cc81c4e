/*
 * Creates XA topic connections. It reuses the parent's stored address, port, id, credentials,
 * client ID and server, and makes the same local, multicast or remote choice. A local connection
 * is returned when the server is set and the address and port match it. Otherwise a multicast
 * address gives an XATopicConnectionImpl keyed by id, and any other address gives an
 * XATopicConnectionLegacy with credentials.
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.LocalXATopicConnection;
import com.dorbevel.TopicFactoryConfig;
import com.dorbevel.XATopicConnectionImpl;
import com.dorbevel.XATopicConnectionLegacy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * This factory makes the same local, multicast or remote choice as DorbevelTopicConnectionFactory,
 * but builds XA topic connections.
 */
public class DorbevelXATopicConnectionFactory
    extends DorbevelTopicConnectionFactory implements XATopicConnectionFactory
{
    public static final long serialVersionUID = -6510535005528453248L;

    public XATopicConnection createXATopicConnection()
        throws JMSException
    {
        try
        {
            // The port must match in either address alternative.
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                                   port == server.getConfig().getPort())
                return new LocalXATopicConnection(name, server, clientID);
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
            // A multicast address uses id without credentials. Other addresses use username and
            // password.
            if (address.isMulticastAddress())
            {
                // The configured client ID is passed on every path, because this factory has no
                // noClientId option.
                return new XATopicConnectionImpl(name, address, port, id, clientID);
            }
            else
            {
                return new XATopicConnectionLegacy(name, address, port, username, password, clientID);
            }
        }
        catch (IOException x)
        {
            // The IOException detail is dropped.
            throw new JMSException("Unable to connect");
        }
    }

    public XATopicConnection createXATopicConnection(String userName, String password)
        throws JMSException
    {
        // Authentication against the server happens only before a local connection.
        try
        {
            if (server != null && (address.equals(server.getConfig().getAddress()) ||
                                   (address.equals(InetAddress.getByName("127.0.0.1")) &&
                                    server.getConfig().getAddress().equals(InetAddress.getByName("0.0.0.0")))) &&
                                   port == server.getConfig().getPort())
            {
                // properly authenticate
                server.authenticate(userName, password);
                return new LocalXATopicConnection(name, server, clientID);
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
                return new XATopicConnectionImpl(name, address, port, id, clientID);
            }
            else
            {
                // On the remote path the caller's credentials replace the stored ones and are not
                // checked here.
                return new XATopicConnectionLegacy(name, address, port, userName, password, clientID);
            }
        }
        catch (IOException x)
        {
            throw new JMSException("Unable to connect");
        }
    }

    /**
     * The generic XA entry points delegate to the topic-specific methods, so both follow the same
     * selection.
     */
    public XAConnection createXAConnection()
        throws JMSException
    {
        return createXATopicConnection();
    }

    public XAConnection createXAConnection(String userName, String password)
        throws JMSException
    {
        return createXATopicConnection(userName, password);
    }

    public DorbevelXATopicConnectionFactory(InetAddress address, int port, int id,
                                            String user, String pass)
    {
        // As in the parent, no server is set here, so only the multicast or remote path is
        // possible.
        super(address, port, id, user, pass);
    }

   public DorbevelXATopicConnectionFactory(TopicFactoryConfig si, JmsServer server)
       throws UnknownHostException, InstantiationException
   {
       super(si, server);
   }
}
