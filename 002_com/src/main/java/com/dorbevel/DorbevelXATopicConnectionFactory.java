/*
 * Creates XA topic connections: an in-process connection when the factory's address and port refer
 * to the server it was built with, and a network connection otherwise. Both methods use the same
 * local test. The server must be set and the port must equal the server's configured port. The
 * address must equal the server's address, or be loopback while the server is bound to 0.0.0.0. If
 * the local path fails, the network path is tried next. A multicast address gets a remote
 * connection built with the factory id and no credentials; any other address gets an addressed
 * connection that carries credentials.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopicConnectionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class DorbevelXATopicConnectionFactory extends DorbevelTopicConnectionFactory implements XATopicConnectionFactory {

   public XATopicConnection createXATopicConnection() throws JMSException {
      // use an in-process connection when the factory points at the local server
      try {
         if(this.server != null && (this.address.equals(this.server.getConfig3().getAddress()) || this.address.equals(InetAddress.getByName("127.0.0.1")) && this.server.getConfig3().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && this.port == this.server.getConfig3().getPort()) {
            return new DorbevelLocalXATopicConnection(this.server, this.clientID);
         }
      } catch (IOException ignored) {
         ;
      } catch (InstantiationException ignored) {
         ;
      }

      try {
         return (XATopicConnection)(this.address.isMulticastAddress()?new DorbevelRemoteXATopicConnection(this.address, this.port, this.id, this.clientID):new DorbevelAddressedXATopicConnection(this.address, this.port, this.username, this.password, this.clientID));
      } catch (IOException e) {
         throw new JMSException("Unable to connect");
      }
   }

   public XATopicConnection createXATopicConnection(String username, String password) throws JMSException {
      try {
         if(this.server != null && (this.address.equals(this.server.getConfig3().getAddress()) || this.address.equals(InetAddress.getByName("127.0.0.1")) && this.server.getConfig3().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && this.port == this.server.getConfig3().getPort()) {
            // The server checks these credentials before the local connection is made; the
            // no-argument method skips any check.
            this.server.authenticate(username, password);
            return new DorbevelLocalXATopicConnection(this.server, this.clientID);
         }
      } catch (IOException ignored) {
         ;
      } catch (InstantiationException ignored) {
         ;
      }

      try {
         // The addressed connection gets the caller's credentials rather than the factory's stored
         // ones.
         return (XATopicConnection)(this.address.isMulticastAddress()?new DorbevelRemoteXATopicConnection(this.address, this.port, this.id, this.clientID):new DorbevelAddressedXATopicConnection(this.address, this.port, username, password, this.clientID));
      } catch (IOException e) {
         throw new JMSException("Unable to connect");
      }
   }

   public DorbevelXATopicConnectionFactory(TopicConnectionFactoryConfig config, JmsServer jmsServer) throws UnknownHostException, InstantiationException {
      super(config, jmsServer);
   }

   public DorbevelXATopicConnectionFactory(InetAddress address, int port, int id, String username, String password) {
      super(address, port, id, username, password);
   }
}
