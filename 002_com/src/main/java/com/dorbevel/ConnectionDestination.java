/*
 * Abstract destination tagged with the id of the connection that created it and its own number
 * within that connection. Construction fails with InternalError when the connection id is 0.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

public abstract class ConnectionDestination
    extends DorbevelDestination 
{
    public long connectionId;

    public int id;

    public long getConnectionId()
    {
	return connectionId;
    }

    public int getId()
    {
	return id;
    }

    public ConnectionDestination(long connectionId, int id)
    {
	    if (connectionId == 0L)
		    throw new InternalError("connectionID was 0");

	    this.connectionId = connectionId;

	    this.id = id;
    }
}
