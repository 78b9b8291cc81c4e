/*
 * Creates topic connections from configuration and picks a transport from the address. It returns
 * an in-process connection when the address and port belong to the given server, a multicast
 * connection for a multicast address, and a network client connection otherwise. Host and port are
 * resolved once, in the constructor. The server field is transient, so after deserialization it is
 * null and the in-process path is skipped.
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.LocalTopicConnection;
import com.dorbevel.MulticastTopicConnection;
import com.dorbevel.PointcastTopicClientConnection;
import com.dorbevel.TopicConnectionConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class DorbevelTopicConnectionFactory
  implements TopicConnectionFactory, Serializable
{
  public static final long serialVersionUID = -6510535005528453245L;
  protected InetAddress address;
  protected int port;
  protected long id;
  protected String username;
  protected String password;
  protected String clientID;
  protected String name;
  protected transient JmsServer server;

  public DorbevelTopicConnectionFactory(TopicConnectionConfig config, JmsServer server)
    throws UnknownHostException, InstantiationException
  {
    String host = config.getHost();
    this.name = config.getName();
    // With no configured host, the server context's address is used.
    if (host == null) {
      host = server.getContext().getAddress().getHostAddress();
    }
    if (host.equals("0.0.0.0")) {
      this.address = InetAddress.getByName("127.0.0.1");
    }
    else {
      this.address = InetAddress.getByName(host);
    }
    this.port = config.getPort();
    this.username = config.getUsername();
    this.password = config.getPassword();
    this.id = config.getId();
    this.clientID = config.getClientId();
    this.server = server;
  }

  public TopicConnection createTopicConnection()
    throws JMSException
  {
    // Passes false, so the configured client id is used.
    return openConnection(false);
  }

  public TopicConnection openConnection(boolean noClientId)
    throws JMSException
  {
    try
    {
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0")))) || ((this.address.equals(InetAddress.getLocalHost())) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))))) && (this.port == this.server.getContext().getPort())) {
        return new LocalTopicConnection(this.name, this.server, noClientId ? null : this.clientID);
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
        // A multicast connection takes the configured id instead of credentials.
        return new MulticastTopicConnection(this.name, this.address, this.port, this.id, noClientId ? null : this.clientID);
      }

      // With noClientId true, the client id passed on is null.
      return new PointcastTopicClientConnection(this.name, this.address, this.port, this.username, this.password, noClientId ? null : this.clientID);

     }
    catch (IOException e)
    {
      // The cause is not attached; callers see only "Unable to connect".
      throw new JMSException("Unable to connect");
    }
  }

  public TopicConnection createTopicConnection(String username, String password)
    throws JMSException
  {
    try
    {
      // Here the port must match only in the loopback case; an address equal to the server's picks
      // the local path whatever the port.
      if ((this.server != null) && ((this.address.equals(this.server.getContext().getAddress())) || ((this.address.equals(InetAddress.getByName("127.0.0.1"))) && (this.server.getContext().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && (this.port == this.server.getContext().getPort()))))
      {
        // The server checks the caller's credentials before the local connection is built.
        this.server.authenticate(username, password);
        return new LocalTopicConnection(this.name, this.server, this.clientID);
      }
    }
    catch (IOException e)
    {
    }
    catch (InstantiationException e) {
    }
    try {
      if (this.address.isMulticastAddress()) {
        return new MulticastTopicConnection(this.name, this.address, this.port, this.id, this.clientID);
      }

      // Uses the caller's credentials, not the configured ones.
      return new PointcastTopicClientConnection(this.name, this.address, this.port, username, password, this.clientID);
    }
    catch (IOException e) {
    }
    throw new JMSException("Unable to connect");
  }

  public String toString()
  {
    // Label built from the address, port and id.
    return (new StringBuffer("Orion TopicConnectionFactory ")).append(this.address).append(":").append(this.port).append(":").append(this.id).toString();
  }
}
