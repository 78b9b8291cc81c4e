/*
 * Adds recovery to CallbackSession. When a call fails with RMIConnectionException, the subclass's
 * findRemote locates the remote object again and the proxy is rebound to the new session. A call
 * that failed at stage 1 is then repeated.
 */
package com.dorbevel;

import com.dorbevel.reflect.Proxy;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.io.IOException;
import java.lang.reflect.Method;

public abstract class RemoteProxyHandle extends CallbackSession
{
  public RemoteProxyHandle(RMIConnection connection)
  {
    super(connection);
  }

  public Object invoke(Object proxy, Method m, Object[] args)
    throws Throwable
  {
    try
    {
      return super.invoke(proxy, m, args);
    }
    catch (RMIConnectionException e)
    {
      return retryInvoke(e, proxy, m, args);
    }
  }

  protected Object retryInvoke(RMIConnectionException e, Object proxy, Method m, Object[] args)
    throws Throwable
  {
    long time = System.currentTimeMillis();
    DorbevelRemote result = null;

    // findRemote is retried for up to 30 seconds; an IOException waits 3 seconds first, a null
    // result retries at once, and any other exception propagates.
    do
    {
      try
      {
        result = findRemote();
      }
      catch (IOException ioe)
      {
        Thread.sleep(3000L);
      }
    }
    while ((result == null) && (System.currentTimeMillis() < time + 30000L));

    if (result == null)
      throw e;

    // Later calls on the proxy go to the new session, and this handler drops its connection.
    Proxy p = (Proxy)proxy;
    CallbackSession s = result.getReference();
    p.setHandler(s);
    connection = null;

    // Stage 1: the call failed before it was invoked, so it can be repeated
    if (e.getStage() == 1)
      return s.invoke(p, m, args);
    else
      return handleRetryFailure(e, proxy, m, args);
  }

  protected Object handleRetryFailure(RMIConnectionException e, Object proxy, Method m, Object[] args)
    throws Throwable
  {
    throw e;
  }

  protected abstract DorbevelRemote findRemote()
    throws Throwable;
}
