/*
 * Destination bound to a connection ID and a session ID; the constructor rejects a connection ID
 * of 0 by throwing InternalError.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

public abstract class ConnectionDestination
  extends DorbevelDestination
{
  public long connectionId;

  public int sessionId;

  public long getConnectionId()
  {
    return connectionId;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public ConnectionDestination(long connectionId, int sessionId)
  {
    if (connectionId == 0)
      throw new InternalError("connectionID was 0");

    this.connectionId = connectionId;
    this.sessionId = sessionId;
  }
}
