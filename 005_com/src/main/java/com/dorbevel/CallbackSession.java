/*
 * Forwards each proxied method call to a remote object over an RMIConnection, keeping the address,
 * port, RMI context and disconnect count the connection had at creation. A lost connection is
 * reopened lazily from the saved address and port. If the connection's disconnect count has moved
 * since creation, invoke throws an RMIConnectionException with stage 1 instead of calling out, and
 * RemoteProxyHandle uses that to rebind and retry. Finalization schedules the remote reference for
 * release only while the count still matches.
 */
package com.dorbevel;

import com.dorbevel.reflect.InvocationHandler;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.reflect.UndeclaredExceptionTypeException;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServer;

import java.lang.reflect.Method;
import java.net.InetAddress;

public class CallbackSession extends TimedEntry
  implements InvocationHandler
{
  public InetAddress address;
  public int port;
  protected RMIContext rmiContext;
  public transient RMIConnection connection;
  /**
   * Disconnect count of the connection at construction; a different count later means the
   * connection was reset and this remote reference no longer holds.
   */
  protected int epoch;

  public CallbackSession(RMIConnection connection)
  {
    this.connection = connection;
    this.address = connection.getAddress();
    this.port = connection.getPort();
    this.rmiContext = connection.lastContext;
    this.epoch = connection.disconnectCount;
  }

  public Object invoke(Object proxy, Method m, Object[] args)
    throws Throwable
  {
    // Calls to methods declared on RMIServer.dorbevelRemoteClass return this handler itself,
    // without any remote call.
    if (m.getDeclaringClass() == RMIServer.dorbevelRemoteClass)
      return this;

    // The field is transient, so it is null after deserialization, and finalize or a retry can
    // also clear it; the saved address, port and context reopen it.
    if (connection == null)
    {
      connection = RMIServer.getInstance().getOrCreateConnection(address, port,
                                                                 null, null,
                                                                 rmiContext,
                                                                 false,
                                                                 null, false);
      if (connection == null)
      {
        throw new OrionRemoteException("Connection lost");
      }
    }

    // Check for a "flush" of the connection and throw a retry operation

    if (connection.disconnectCount != epoch)
    {
      String reason = connection.disconnectReason;

      if (reason == null)
        reason = "Object reference no longer valid (Disconnected)";

      throw new RMIConnectionException(reason, 1);
    }

    return connection.invokeMethod(rmiContext, createdTime, accessTime, m, args);
  }

  protected void finalize()
  {
    logDebug("<<< FINALIZED >>>");

    if ((connection != null) && (epoch == connection.disconnectCount))
    {
      connection.scheduleRelease(createdTime);
      connection = null;
    }
  }

  public static final void logDebug(String s)
  {
  }

  public RMIConnection getConnection()
  {
    return connection;
  }

  // The hash code is retrieved from the remote object

  public int hashCode()
  {
    try
    {
      // Computed by a remote call through invoke; unchecked exceptions pass through and checked
      // ones are wrapped, since hashCode cannot declare them.
      return ((Number) invoke(this, Proxy.hashCodeMethod, null)).intValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      throw new UndeclaredExceptionTypeException(e.getClass().getName(), e);
    }
  }
}
