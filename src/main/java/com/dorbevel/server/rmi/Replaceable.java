package com.dorbevel.server.rmi;

import java.rmi.RemoteException;

/**
 * Interface for replaceable RMI objects.
 */
public interface Replaceable extends java.rmi.Remote
{
    /**
     * Retrieve the object that can replace this object.
     */
    public Object getReplacement()
        throws RemoteException;
}
