/*
 * A proxy handler that, when a call fails with RMIConnectionException, looks its remote object up
 * again through the subclass's lookupRemote and points the proxy at the new object's handler. The
 * failure's stage then decides the outcome: stage 1 repeats the call on the new handler, and any
 * other stage goes to handleFailure, which rethrows unless a subclass overrides it.
 */
package com.dorbevel;

import com.dorbevel.reflect.Proxy;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.io.IOException;
import java.lang.reflect.Method;

public abstract class RetryingInvocationHandler extends RemoteObjectHandler
{
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    try
    {
      return super.invoke(proxy, method, args);
    } catch (RMIConnectionException e) {
      return retryInvocation(e, proxy, method, args);
    }
  }

  // Tries to look the remote object up again for up to 30 seconds, then rebinds the proxy to it.
  protected Object retryInvocation(RMIConnectionException failure, Object proxy, Method method, Object[] args)
    throws Throwable
  {
    long start = System.currentTimeMillis();

    DorbevelRemote remote = null;
    do
      try {
        remote = lookupRemote();
      } catch (IOException e) {
        // Only IOException causes the 3-second pause; a null result loops again at once, and any
        // other Throwable from lookupRemote ends the retry and propagates.
        Thread.sleep(3000L);
      }
    while ((remote == null) && (System.currentTimeMillis() < start + 30000L));

    if (remote == null) {
      // If nothing was found in time, the caller sees the original failure.
      throw failure;
    }
    // proxy must be a Proxy, or this cast throws ClassCastException.
    Proxy proxyObject = (Proxy)proxy;
    RemoteObjectHandler handler = remote.getRemoteObjectRef();
    proxyObject.setHandler(handler);
    this.connection = null;
    if (failure.getStage() == 1) {
      return handler.invoke(proxyObject, method, args);
    }
    return handleFailure(failure, proxy, method, args);
  }

  protected Object handleFailure(RMIConnectionException failure, Object proxy, Method method, Object[] args)
    throws Throwable
  {
    throw failure;
  }

  protected abstract DorbevelRemote lookupRemote()
    throws Throwable;

  public RetryingInvocationHandler(RmiConnection connection)
  {
    super(connection);
  }
}
