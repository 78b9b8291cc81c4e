/*
 * Remote, cluster-only interface that looks up an EJBObject for a primary key and may throw
 * RemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ClusterOnly;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface EntityContainer extends Remote, ClusterOnly
{
    public EJBObject getLazyInstance(Object primaryKey)
        throws RemoteException;
}
