/*
 * Remote EJBObject view of a session bean that forwards remove, identity, primary key and CORBA
 * reference to the local object returned by the subclass's getLocalObject(). Handle creation
 * depends on whether the remote home reports the bean as stateful.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.CorbaReferenceProvider;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.Handle;

/**
 * This class is the remote view of a Session EJB
 * 
 *  
 */
public abstract class RemoteLocalSession implements javax.ejb.EJBObject,
        CorbaReferenceProvider
{
    protected abstract EJBLocalObject getLocalObject();

    public void remove() throws javax.ejb.RemoveException
    {
        // And deleg to the local interface
        //
        getLocalObject().remove();
    }

    public boolean isIdentical(javax.ejb.EJBObject aObject)
    {
        // Only another RemoteLocalSession can be identical, and identity is decided by comparing
        // the local objects.
        if (aObject instanceof RemoteLocalSession)
            return getLocalObject().isIdentical(
                    ((RemoteLocalSession) aObject).getLocalObject());
        else
            return false;
    }

    public javax.ejb.EJBHome getEJBHome()
    {
        // This requires the local home to be an EntityEJBHome, and its remote home is returned.
        return ((EntityEJBHome) getLocalObject().getEJBLocalHome())
                .__getRemoteHome();
    }

    public Handle getHandle() throws RemoteException
    {
        // Stateful beans get their handle from the StatefulSessionEJBObject; other beans get a new
        // StatelessSessionHandle built from the home's binding path and this remote view.
        if (((RemoteLocalSessionEJBHome) getEJBHome()).isStateful())
            return ((StatefulSessionEJBObject) getLocalObject()).getHandle();
        else
            return new StatelessSessionHandle(
                    ((RemoteLocalSessionEJBHome) getEJBHome()).bindingPath,
                    this, true);
    }

    public Object getPrimaryKey()
    {
        return getLocalObject().getPrimaryKey();
    }

    public java.lang.String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Remote ");
        sb.append(getLocalObject());
        return sb.toString();
    }

    public java.lang.Object _getCORBAReference() throws RemoteException
    {
        // The local object must be an AbstractEJBObject to supply the CORBA reference.
        return ((AbstractEJBObject) getLocalObject())._getCORBAReference();
    }
}
