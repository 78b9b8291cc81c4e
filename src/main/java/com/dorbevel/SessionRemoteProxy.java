/*
 * Remote binding for one session, identified by a session id and handle. Each lookup rotates the
 * server's remote connections, looks up the session container under the JNDI name and asks it for
 * the session. An invocation that fails with SessionMigratedException is retried through the
 * parent's retry path as a connection failure.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.server.ejb.SessionMigratedException;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.lang.reflect.Method;

public class SessionRemoteProxy extends RemoteBinding
{
  protected long sessionId;
  protected long sessionHandle;
  protected boolean ignoreMigration;

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    this.ignoreMigration = false;
    try {
      return super.invoke(proxy, method, args);
    }
    catch (SessionMigratedException ex)
    {
    }
    // Reaching this line means the call hit a migrated session; wrapping that as a connection
    // exception lets retryInvocation handle it like a lost connection.
    return retryInvocation(new RMIConnectionException("Migrated EJB session", 1), proxy, method, args);
  }

  protected DorbevelRemote lookupRemote()
    throws Throwable
  {
    this.connection.getServer().rotateRemoteConnections();

    SessionContainer home = (SessionContainer)super.lookupRemote();
    try
    {
      if (home == null) return null;

      return (DorbevelRemote)home.getSession(this.sessionId, this.sessionHandle);
    } catch (Throwable t) {
      throw t;
    }
  }

  public int hashCode() {
    // The hash is the low 32 bits of the session id, so ids that differ only above bit 31 collide;
    // for example, 1 and 4294967297 both hash to 1.
    return (int)this.sessionId;
  }

  protected Object handleFailure(RMIConnectionException e, Object proxy, Method method, Object[] args)
    throws Throwable
  {
    // Failures of void methods are swallowed only when ignoreMigration is set, and invoke clears
    // that flag at the start of each call.
    if ((this.ignoreMigration) && (method.getReturnType() == Void.TYPE))
    {
      return null;
    }
    throw e;
  }

  public SessionRemoteProxy(RmiConnection c, String jndiName, long sessionId, long sessionHandle)
  {
    super(c, jndiName);
    this.sessionId = sessionId;
    this.sessionHandle = sessionHandle;
  }
}
