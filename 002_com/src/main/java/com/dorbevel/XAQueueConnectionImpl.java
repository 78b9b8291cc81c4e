/*
 * Queue connection to a local JmsServer that can also open XA queue sessions, using the same steps
 * as XADorbevelQueueConnection.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class XAQueueConnectionImpl
    extends LocalQueueConnection
    implements XAQueueConnection
{
  public XAQueueSession createXAQueueSession ()
    throws JMSException
  {
    // Closed connections reject new XA sessions, though the message reads "Session is closed".
    if (closed)
      throw new javax.jms.IllegalStateException ("Session is closed");
    
    XAQueueSessionImpl res = new XAQueueSessionImpl (this);
    // Registered in the inherited sessions collection like the connection's other sessions.
    sessions.add (res);
    return res;
  }

  public XAQueueConnectionImpl (JmsServer server, String user)
    throws JMSException, InstantiationException
  {
    super (server, user);
  }
}
