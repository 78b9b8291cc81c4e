/*
 * Wraps a stream in a RemoteObjectInputStream or RemoteObjectOutputStream tied to an
 * RmiConnection, as a PrivilegedExceptionAction so the wrapping can be run through
 * AccessController.doPrivileged.
 */
package com.dorbevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

class PrivilegedStreamAction implements PrivilegedExceptionAction {
  private Object stream;
  private RmiConnection streamContext;

  public Object run() throws Exception {
    try {
      // Anything that is not an InputStream is cast to OutputStream, so any other type fails with
      // ClassCastException.
      if (stream instanceof InputStream)
        return new RemoteObjectInputStream((InputStream) stream, streamContext);
      else
        return new RemoteObjectOutputStream((OutputStream) stream, streamContext);
    }
    catch (Throwable t) {
      // run may only throw Exception, so an Error becomes a RuntimeException carrying only its
      // text.
      if (t instanceof Exception)
        throw (Exception)t;
      else
        throw new RuntimeException(t.toString());
    }
  }

  public PrivilegedStreamAction(Object stream, RmiConnection streamContext) {
    this.stream = stream;
    this.streamContext = streamContext;
  }

}
