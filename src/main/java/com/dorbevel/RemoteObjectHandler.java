/*
 * Invocation handler that forwards proxy method calls to a remote object over an RmiConnection. It
 * records the connection's address, port, context and disconnect count when created; invoke
 * reopens a connection through RMIServer when the transient field is null, as it is after
 * deserialization, and refuses calls once the connection's disconnect count differs from the
 * recorded epoch. Finalization queues a release of the remote reference only while the connection
 * is still on that epoch.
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

public class RemoteObjectHandler
  extends BindingEntry
  implements InvocationHandler
{
  public InetAddress remoteAddress;
  public int remotePort;
  protected RMIContext rmiContext;
  public transient RmiConnection connection;
  /**
   * disconnectCount of the connection at creation; a later mismatch marks this reference as stale.
   */
  protected int epoch;
  
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    // Calls declared on dorbevelRemoteArrayClass return this handler itself and are never sent
    // remotely.
    if (method.getDeclaringClass() == RMIServer.dorbevelRemoteArrayClass) {
      return this;
    }
    if (this.connection == null)
    {
      this.connection = RMIServer.getInstance().getOrCreateConnection(this.remoteAddress, this.remotePort, null, null, this.rmiContext, false, null, false);
      if (this.connection == null) {
        throw new OrionRemoteException("Connection lost");
      }
    }
    if (this.connection.disconnectCount != this.epoch)
    {
      String message = this.connection.disconnectMessage;
      
      if (message == null) {
        message = "Object reference no longer valid (Disconnected)";
      }
      // Uses the connection's own disconnect message when it has one, else a default.
      throw new RMIConnectionException(message, 1);
    }
    // lastAccess and expires come from BindingEntry and travel with every call.
    return this.connection.invokeMethod(this.rmiContext, this.lastAccess, this.expires, method, args);
  }
  
  protected void finalize()
  {
    logDebug("<<< FINALIZED >>>");
    if ((this.connection != null) && (this.epoch == this.connection.disconnectCount))
    {
      this.connection.queueRelease(this.lastAccess);
      this.connection = null;
    }
  }
  
  /**
   * Does nothing, so the finalize trace is discarded.
   */
  public static final void logDebug(String message) {}
  
  public RmiConnection getConnection()
  {
    return this.connection;
  }
  
  public int hashCode()
  {
    try
    {
      // The hash code is the remote object's, fetched with a remote call; checked failures are
      // wrapped because hashCode cannot declare them.
      return ((Number)invoke(this, Proxy.objectHashCodeMethod, null)).intValue();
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
  
  public RemoteObjectHandler(RmiConnection connection)
  {
    this.connection = connection;
    this.remoteAddress = connection.getAddress();
    this.remotePort = connection.getPort();
    this.rmiContext = connection.lastContext;
    this.epoch = connection.disconnectCount;
  }
}
