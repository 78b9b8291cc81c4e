/*
 * Handler for one EJB session, identified by a session id and an instance id. Resolving ensures
 * the server connection, then asks the resolved session container for the session by both ids. The
 * migrationRetry flag is the state shared between invoke and handleConnectionFailure. invoke sets
 * it when a call fails with a migrated-session error, and handleConnectionFailure reads it.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.server.ejb.SessionMigratedException;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.lang.reflect.Method;

public
class EjbSessionProxy
  extends EJBHomeHandler
{
  protected long sessionId;
  protected long instanceId;
  protected boolean migrationRetry;

  public EjbSessionProxy (RMIConnection cx, String name, long sessionId, long instanceId)
  {
    super (cx, name);
    this.sessionId = sessionId;
    this.instanceId = instanceId;
  }

  public Object
    invoke (Object proxy, Method method, Object[] args)
    throws Throwable
  {
    // Cleared on every call, so the flag reflects only the current invocation.
    migrationRetry = false;

    try 
    {
      return super.invoke (proxy, method, args);
    }
    catch (SessionMigratedException e)
    {
      migrationRetry = true;
      // A migrated session is turned into a connection exception with code 1 and passed on for
      // recovery, with the flag already set.
      return recoverInvocation (new RMIConnectionException ("Migrated EJB session", 1), proxy, method, args);
    }
  }

  protected DorbevelRemote resolveRemote ()
    throws Throwable
  {
    // The connection is ensured before the container lookup.
    connection.getServer ().ensureConnected ();
    SessionContainer container = (SessionContainer) super.resolveRemote ();

    try 
    {
      if (container != null)
      {
        return (DorbevelRemote) container.getSession (sessionId, instanceId);
      }
      else
      {
        return null;
      }        
    }
    catch (Throwable e)
    {
      throw e;
    }
  }
  
  public int hashCode ()
  {
    // Only the low 32 bits of the session id are used. For example, session id 4294967297 hashes
    // to 1.
    return (int) sessionId;
  }

  /**
   * Void calls are treated as done while a migration retry is pending;
   * every other failure is rethrown.
   */
  protected
  Object
    handleConnectionFailure (RMIConnectionException ex, Object proxy, Method method, Object[] args)
      throws Throwable
  {
    if (migrationRetry
        && method.getReturnType() == Void.TYPE)
      return null;

    throw ex;
  }
}
