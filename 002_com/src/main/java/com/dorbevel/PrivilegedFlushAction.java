/*
 * Flushes a MulticastTopicConnection's multicast output buffer as a PrivilegedAction, returning
 * any IOException as the result instead of throwing it, and null on success.
 */
package com.dorbevel;

import java.io.IOException;
import java.security.PrivilegedAction;

import javax.jms.JMSException;

class PrivilegedFlushAction implements PrivilegedAction
{
  final MulticastTopicConnection connection;

  PrivilegedFlushAction(MulticastTopicConnection connection)
    throws JMSException, IOException
  {
    this.connection = connection;
  }

  public Object run()
  {
    try
    {
      connection.multicastOutput.flushBuffer();
    }
    catch (IOException io)
    {
      return io;
    }
    return null;
  }
}
