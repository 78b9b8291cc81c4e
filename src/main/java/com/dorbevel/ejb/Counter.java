/*
 * Remote client view of a named counter entity, giving its name and ids that are either
 * block-reserved or strictly sequential.
 */
package com.dorbevel.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The remote interface for Counter.
 *
 */

public interface Counter extends EJBObject {

    public java.lang.String getName()
            throws RemoteException;

    public long getNextID()
            throws RemoteException;

    public long getNextIDSequential()
            throws RemoteException;

}
