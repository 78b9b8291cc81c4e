/*
 * Queue connection to a host and port that can also open XA queue sessions; construction is passed
 * straight to DorbevelQueueConnection.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class XADorbevelQueueConnection
    extends DorbevelQueueConnection
    implements XAQueueConnection
{
  public XAQueueSession createXAQueueSession ()
    throws JMSException
  {
    // A closed connection refuses new sessions with the JMS IllegalStateException.
    if (closed)
      throw new javax.jms.IllegalStateException ("Connection is closed");
    
    XAQueueSessionImpl res = new XAQueueSessionImpl (this);
    // The session joins the inherited sessions collection so the connection keeps track of it.
    sessions.add (res);
    return res;
  }

  public XADorbevelQueueConnection(
      InetAddress host, int port, String username, String password, String clientId)
      throws JMSException
  {
    super(host, port, username, password, clientId);
  }
}
