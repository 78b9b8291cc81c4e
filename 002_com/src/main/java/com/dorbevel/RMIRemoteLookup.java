/*
 * Fetches a remote object by name from an RMI context for the reconnecting handler it extends,
 * giving null when the object found is not a DorbevelRemote.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public class RMIRemoteLookup extends ReconnectingRemoteHandler
{
    protected DorbevelRemote lookupRemote() throws Throwable
    {
        Object lookup = ThreadRunnable.lookupObject(context2,name);

        // an object of another type yields no remote
        try
        {
            return (DorbevelRemote)lookup;
        }
        catch (ClassCastException e)
        {
            return null;
        }
    }

    public RMIRemoteLookup (ClientConnection connection, RMIContext context, String name)
    {
        super(connection);
        // context2 and name are kept so that each later lookupRemote call can repeat the same
        // lookup.
        this.context2 = context; this.name = name;
    }

    private RMIContext context2;
    private String name;
}
