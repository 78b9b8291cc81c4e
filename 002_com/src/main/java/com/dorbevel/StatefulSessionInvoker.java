package com.dorbevel;

import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.server.ejb.SessionMigratedException;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnectionException;

import java.lang.reflect.Method;

public class StatefulSessionInvoker
  extends RemoteLookupRef {
  protected long sessionId;
  protected long checksum;
  protected boolean migrated;
  public Object invoke(Object o, Method m, Object[] a)
      throws Throwable {
    // Cleared at the start of each call; rethrowConnectionError reads it.
    migrated = false;
    try {
      return super.invoke(o, m, a);
    } catch (SessionMigratedException ex) {
      // A migrated session is handled as a lost connection.
      migrated = true;
      return reconnect(new RMIConnectionException("Migrated EJB session",
          1), o, m, a);
    }
  }
  public StatefulSessionInvoker(ClientConnection connection, String bindingPath,
                                long sessionId, long checksum) {
    super(connection, bindingPath);
    this.sessionId = sessionId;
    this.checksum = checksum;
  }
  /**
   * Keeps only the low 32 bits of sessionId.
   */
  public int hashCode() {
    return (int) sessionId;
  }
  /**
   * Returns null for void methods when the session was migrated; otherwise
   * rethrows the connection error.
   */
  protected Object rethrowConnectionError(RMIConnectionException rce, Object p,
                                          Method m, Object[] a) throws
      Throwable {
    // A migrated call to a void method ends quietly with null.
    if (migrated && m.getReturnType() == Void.TYPE)
      return null;
    throw rce;
  }
  /**
   * Reads the session from the server by first looking up the container.
   */
  protected DorbevelRemote lookupRemote()
      throws Throwable {
    // The context must be open before the container lookup.
    connection.getContext().ensureOpen();
    SessionContainer container = (SessionContainer) super.lookupRemote();
    try {
      // A missing container gives null, not an error.
      return container != null ?
          (DorbevelRemote) container.getSession(sessionId, checksum) : null;
    } catch (Throwable ex) {
      throw ex;
    }
  }
}
