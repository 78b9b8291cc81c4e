package com.dorbevel.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * The home interface for Counter: a counter is found or created by its name.
 */
public interface CounterHome extends EJBHome {

    public Counter create(java.lang.String name)
            throws CreateException, RemoteException;

    public Counter findByPrimaryKey(java.lang.String name)
            throws FinderException, RemoteException;

}
