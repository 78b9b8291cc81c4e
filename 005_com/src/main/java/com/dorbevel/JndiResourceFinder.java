/*
 * Passes each ResourceFinder call on to a finder found by name in a naming context. The lookup
 * runs on the first call that finds remoteFinder null, and its result is kept so later calls skip
 * JNDI. A failed lookup leaves the field null, so the next call tries the lookup again.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * <tt>ResourceFinder</tt> that delegates every call to a finder looked up
 * lazily in JNDI.
 */
public class JndiResourceFinder implements ResourceFinder {
    private Context namingContext;
    private String lookupName;

    /**
     * The resources finder to use. If not null, it is a cached value of the
     * resolved lookup against JNDI. If resolveFinder fails to resolve, then
     * it can remain null
     */

    private ResourceFinder remoteFinder;

    public JndiResourceFinder(Context namingContext, String lookupName) {
        this.namingContext = namingContext;
        this.lookupName = lookupName;
    }

    public EJBHome getEJBHome(String applicationUrl, String moduleUrl, String applicationId, String jndiLocation, String remoteClass, boolean root) throws RemoteException, InstantiationException  {
        if (remoteFinder == null) {
            resolveFinder();
        }

        return remoteFinder.getEJBHome(applicationUrl, moduleUrl, applicationId, jndiLocation, remoteClass, root);
    }

    public String getLocation(String applicationId, String ejbId, byte requestor) throws RemoteException, InstantiationException  {
        if (remoteFinder == null) {
            resolveFinder();
        }

        return remoteFinder.getLocation(applicationId, ejbId, requestor);
    }

    public Set getLocations(String appID, byte requestor) throws RemoteException, InstantiationException  {
        if (remoteFinder == null) {
            resolveFinder();
        }

        return remoteFinder.getLocations(appID, requestor);
    }

    public Map getLocations(Map names) throws RemoteException, InstantiationException  {
        if (remoteFinder == null) {
            resolveFinder();
        }

        return remoteFinder.getLocations(names);
    }

    /**
     * The lookup result is cast to ResourceFinder, so an object of another type fails with
     * ClassCastException instead of the wrapped exception below.
     */
    private void resolveFinder() throws RemoteException {
        try {
            remoteFinder = (ResourceFinder) namingContext.lookup(lookupName);
        } catch (NamingException e) {
            // The NamingException is kept as the cause and its message is reused, so callers get
            // the naming failure through the remote exception type.
            throw new OrionRemoteException(e.getMessage(), e);
        }
    }

    /**
     * Although this method also declares NamingException, a failed lookup still reaches the caller
     * as OrionRemoteException from resolveFinder.
     */
    public Properties getMailSession(String jndiLocation)
             throws NamingException, RemoteException {
        if (remoteFinder == null) {
            resolveFinder();
        }

        return remoteFinder.getMailSession(jndiLocation);
    }
}
