/*
 * Invocation handler behind client proxies for remote objects. It forwards each call over a
 * ClientConnection together with its access and expiration times. It keeps the connection's
 * address, port, context and generation from construction time. If the connection field is null,
 * it finds or creates one through RmiServer. A generation mismatch turns the call into an
 * RMIConnectionException. On finalization with a matching generation, it tells the connection to
 * release the object.
 */
package com.dorbevel;

import com.dorbevel.reflect.InvocationHandler;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.reflect.UndeclaredExceptionTypeException;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.server.rmi.RMIContext;

import java.lang.reflect.Method;
import java.net.InetAddress;

public class RemoteObjectHandler
       extends CacheEntry
       implements InvocationHandler
{
  protected InetAddress address;
  protected int port;
  protected RMIContext context;

  transient public ClientConnection connection;
  protected int generation;

  public static final void trace(String s)
  {
  }

  public int hashCode()
  {
    try
    {
      // hashCode is itself routed through invoke as the proxy hashCode method, so it goes over the
      // connection like any other call. Checked throwables are wrapped in
      // UndeclaredExceptionTypeException.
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

  public RemoteObjectHandler(ClientConnection connection)
  {
    this.connection = connection;
    this.address = connection.getAddress();
    this.port = connection.getPort();
    this.context = connection.context;
    this.generation = connection.generation;
  }

  protected void finalize()
  {
    trace("<<< FINALIZED >>>");
    if (connection != null)
    {
      if (generation == connection.generation)
      {
        connection.releaseObject(lastAccessTime);
        connection = null;
      }
    }
  }

  public ClientConnection getConnection()
  {
    return connection;
  }

  public Object invoke(Object proxy, Method method,
                       Object[] arguments)
         throws Throwable

  {
    // Methods declared by the dorbevel remote class are answered locally with this handler.
    if (method.getDeclaringClass() == RmiServer.dorbevelRemoteClass)
    {
      return this;
    }

    if (connection == null)
    {
      connection = RmiServer.getInstance().findOrCreateConnection(address, port, null, null,
                                                                  context, false, null,
                                                                  false);
      if (connection == null)
      {
        throw new OrionRemoteException("Connection lost");
      }
    }

    // A generation other than the one captured at construction means the reference belongs to an
    // earlier generation of the connection. The connection's disconnect message is used when it
    // has one.
    if (connection.generation != generation)
    {
      String text = connection.disconnectMessage;

      if (text == null)
      {
        text = "Object reference no longer valid (Disconnected)";
      }

      throw new RMIConnectionException(text, 1);
    }
    else
    {
      return connection.invokeMethod(context, lastAccessTime, expirationTime, method, arguments)
            ;
    }
  }
}
