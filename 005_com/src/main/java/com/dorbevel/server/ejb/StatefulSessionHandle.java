/*
 * Handle to a stateful session, identified by a home JNDI path plus an id and checksum, that
 * resolves to an EJBObject when asked. Remote handles look the path up as a SessionContainer and
 * ask it for the session; local handles use getLocalObject. The result is cached in a transient
 * field, and a null result is turned into an OrionRemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class StatefulSessionHandle implements Handle {
    public String homePath;
    public long id;
    public long checksum;
    public boolean local;

    public transient EJBObject ejbObject;

    public EJBObject getEJBObject() throws RemoteException {
        if (ejbObject != null)
            return ejbObject;
        try {
            if (local) {
                ejbObject = getLocalObject();
            } else {
                InitialContext ctx = new InitialContext();
                // The bound object must implement SessionContainer. Any other object makes the
                // cast throw ClassCastException, which this method does not convert.
                SessionContainer container = (SessionContainer) ctx.lookup(homePath);
                ejbObject = container.getSession(id,checksum);
            }

            // A null result from either route is reported as an erased session. ejbObject stays
            // null, so a later call repeats the lookup.
            if (ejbObject==null)
                throw new OrionRemoteException("The session had been erased");
            return ejbObject;
        } catch (NameNotFoundException fe) {
            throw new OrionRemoteException("The EJBHome could not be found at location '" + homePath + "'");
        } catch (NamingException ex) {
            throw new OrionRemoteException("Error looking up EJBHome at location '" + homePath + "'", ex);
        }
    }

    public EJBObject getLocalObject() throws RemoteException, NamingException {
        return null;
    }


    public String toString()  {
      // Shows only the id, in hex, leaving out the checksum; for example, id 255 prints as ff.
      return "[Session handle " + homePath + ": " + Long.toHexString(id) + "]";
    }

    public boolean isLocal()   {
        return local;
    }
}
