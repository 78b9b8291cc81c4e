/*
 * XA variant of the topic connection factory that makes the same transport choice as its parent.
 * It returns an in-process XA connection on the given server, a multicast XA connection for a
 * multicast address, and a remote XA connection otherwise. Network failures are reported as
 * "Unable to connect".
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.RemoteXATopicConnection;
import com.dorbevel.TopicConnectionConfig;
import com.dorbevel.DorbevelXATopicConnection;
import com.dorbevel.XATopicConnectionImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class DorbevelXATopicConnectionFactory extends DorbevelTopicConnectionFactory
  implements XATopicConnectionFactory
{
  public static final long serialVersionUID = -6510535005528453248L;

  public DorbevelXATopicConnectionFactory(TopicConnectionConfig config, JmsServer server)
    throws UnknownHostException, InstantiationException
  {
    super(config, server);
  }

  public XATopicConnection createXATopicConnection()
    throws JMSException
  {
    try
    {
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && (this.port == this.server.getContext().getPort())))) {
        return new XATopicConnectionImpl(this.name, this.server, this.clientID);
      }

    }
    catch (IOException e)
    {
    }
    catch (InstantiationException e) {
    }
    // An IOException or InstantiationException from the local attempt falls through to this
    // network attempt.
    try {
      if (this.address.isMulticastAddress()) {
        // The multicast XA connection takes the configured id instead of credentials.
        return new DorbevelXATopicConnection(this.name, this.address, this.port, this.id, this.clientID);
      }

      // The remote XA connection uses the configured credentials.
      return new RemoteXATopicConnection(this.name, this.address, this.port, this.username, this.password, this.clientID);
    }
    catch (IOException e) {
    }
    // Reached only when building a network connection throws IOException.
    throw new JMSException("Unable to connect");
  }

  public XATopicConnection createXATopicConnection(String username, String password)
    throws JMSException
  {
    try
    {
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && (this.port == this.server.getContext().getPort()))))
      {
        // The server checks the caller's credentials before the local XA connection is built.
        this.server.authenticate(username, password);
        return new XATopicConnectionImpl(this.name, this.server, this.clientID);
      }

    }
    catch (IOException e)
    {
    }
    catch (InstantiationException e) {
    }
    try {
      if (this.address.isMulticastAddress()) {
        return new DorbevelXATopicConnection(this.name, this.address, this.port, this.id, this.clientID);
      }

      // Uses the caller's credentials, while the multicast branch takes none.
      return new RemoteXATopicConnection(this.name, this.address, this.port, username, password, this.clientID);
    }
    catch (IOException e) {
    }
    throw new JMSException("Unable to connect");
  }
}
