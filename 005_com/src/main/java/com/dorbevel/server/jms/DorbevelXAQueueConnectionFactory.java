/*
 * XA variant of the queue connection factory that reuses the parent's configured address, port,
 * name, credentials and client id. On the given server it returns an in-process XA connection.
 * Otherwise it builds a remote XA connection and connects it before returning it.
 */
package com.dorbevel.server.jms;

import com.dorbevel.DorbevelXAQueueConnection;
import com.dorbevel.JmsServer;
import com.dorbevel.QueueConnectionConfig;
import com.dorbevel.XAQueueConnectionImpl;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class DorbevelXAQueueConnectionFactory extends DorbevelQueueConnectionFactory
  implements XAQueueConnectionFactory, Serializable
{
  public static final long serialVersionUID = -6510535005528453249L;

  public DorbevelXAQueueConnectionFactory(QueueConnectionConfig config, JmsServer server)
    throws UnknownHostException, InstantiationException
  {
    super(config, server);
  }

  public XAQueueConnection createXAQueueConnection()
    throws JMSException
  {
    try
    {
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && (this.port == this.server.getContext().getPort())))) {
        return new XAQueueConnectionImpl(this.name, this.server, this.clientID);
      }

    }
    catch (UnknownHostException e)
    {
    }
    catch (InstantiationException e)
    {
    }

    // An UnknownHostException or InstantiationException from the local attempt falls through to
    // here; the remote connection uses the configured credentials.
    DorbevelXAQueueConnection connection = new DorbevelXAQueueConnection(this.name, this.address, this.port, this.username, this.password, this.clientID);

    // The connection is connected before it is returned.
    connection.ensureConnected();
    return connection;
  }

  public XAQueueConnection createXAQueueConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && (this.port == this.server.getContext().getPort()))))
      {
        // The server checks the caller's credentials before the local XA connection is built.
        this.server.authenticate(username, password);
        return new XAQueueConnectionImpl(this.name, this.server, this.clientID);
      }

    }
    catch (UnknownHostException e)
    {
    }
    catch (InstantiationException e)
    {
    }

    // The remote connection uses the caller's credentials rather than the configured ones.
    DorbevelXAQueueConnection connection = new DorbevelXAQueueConnection(this.name, this.address, this.port, username, password, this.clientID);

    connection.ensureConnected();
    return connection;
  }
}
