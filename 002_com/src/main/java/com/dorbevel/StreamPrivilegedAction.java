/*
 * Privileged action that wraps a stream for a connection: an InputStream becomes a
 * RemoteObjectInputStream, and anything else is cast to OutputStream, so a target of neither kind
 * fails with ClassCastException.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

class StreamPrivilegedAction implements PrivilegedExceptionAction
{
  private Object           target;
  private ClientConnection owner;

  public StreamPrivilegedAction(Object target, ClientConnection connection)
  {
    this.target = target;
    this.owner = connection;
  }

  public Object run() throws IOException
  {
    if (target instanceof InputStream)
      return new RemoteObjectInputStream((InputStream) target, owner);
    else
      return new RemoteObjectOutputStream((OutputStream) target, owner);
  }
}
