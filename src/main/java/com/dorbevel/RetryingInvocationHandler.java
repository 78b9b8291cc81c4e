package com.dorbevel;

import com.dorbevel.reflect.Proxy;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * On RMIConnectionException this handler looks the target up again and moves the proxy to the new
 * handler.
 */
public abstract class RetryingInvocationHandler extends RemoteObjectHandler
{
  public Object invoke(Object paramObject, Method paramMethod, Object[] paramArrayOfObject)
    throws Throwable
  {
    try
    {
      return super.invoke(paramObject, paramMethod, paramArrayOfObject);
    } catch (RMIConnectionException localRMIConnectionException) {
      // Only connection failures are retried. All other exceptions propagate unchanged.
      return retryInvocation(localRMIConnectionException, paramObject, paramMethod, paramArrayOfObject);
    }
  }

  // Tries to look the remote object up again for up to 30 seconds, then rebinds the proxy to it.
  protected Object retryInvocation(RMIConnectionException paramRMIConnectionException, Object paramObject, Method paramMethod, Object[] paramArrayOfObject)
    throws Throwable
  {
    long l1 = System.currentTimeMillis();

    DorbevelRemote localDorbevelRemote = null;
    // At least one lookup always runs. A null result retries at once, and only IOException waits 3
    // s. The 30 s deadline is checked after each attempt, so it can be overrun by one lookup plus
    // one sleep.
    do
      try {
        localDorbevelRemote = lookupRemote();
      } catch (IOException localIOException) {
        Thread.sleep(3000L);
      }
    while ((localDorbevelRemote == null) && (System.currentTimeMillis() < l1 + 30000L));

    if (localDorbevelRemote == null) {
      throw paramRMIConnectionException;
    }
    // paramObject must be a Proxy, or this cast throws ClassCastException.
    Proxy localProxy = (Proxy)paramObject;
    RemoteObjectHandler localRemoteObjectHandler = localDorbevelRemote.getRemoteObjectRef();
    localProxy.setHandler(localRemoteObjectHandler);
    // The proxy now uses the new handler, so this handler's connection is dropped.
    this.connection = null;
    // Only stage 1 failures are invoked again. Every other stage goes to handleFailure, which by
    // default rethrows.
    if (paramRMIConnectionException.getStage() == 1) {
      return localRemoteObjectHandler.invoke(localProxy, paramMethod, paramArrayOfObject);
    }
    return handleFailure(paramRMIConnectionException, paramObject, paramMethod, paramArrayOfObject);
  }

  protected Object handleFailure(RMIConnectionException paramRMIConnectionException, Object paramObject, Method paramMethod, Object[] paramArrayOfObject)
    throws Throwable
  {
    throw paramRMIConnectionException;
  }

  protected abstract DorbevelRemote lookupRemote()
    throws Throwable;

  public RetryingInvocationHandler(RmiConnection paramRmiConnection)
  {
    super(paramRmiConnection);
  }
}
