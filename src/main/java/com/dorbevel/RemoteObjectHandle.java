/*
 * Looks up a remote object by the context and name given to the constructor, using the connection
 * field of RetryingInvocationHandler, to which the constructor hands the RmiConnection. The lookup
 * runs again on each lookupRemote call, because nothing is cached here.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public class RemoteObjectHandle extends RetryingInvocationHandler {
    private RMIContext rmiContext2;
    private String remoteName;

    /**
     * Returns null rather than throwing when the looked-up object is not an DorbevelRemote.
     */
    protected DorbevelRemote lookupRemote() throws Throwable {
        Object remote = connection.lookup(this.rmiContext2,
                this.remoteName);
        try {
            return ((DorbevelRemote) remote);
        } catch (ClassCastException e) {
        }
        return null;
    }

    public RemoteObjectHandle(RmiConnection rmiConnection, RMIContext context,
            String name) {
        super(rmiConnection);
        this.rmiContext2 = context;
        this.remoteName = name;
    }
}
