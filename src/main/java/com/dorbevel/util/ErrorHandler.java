/*
 * RMI remote interface: handleEvent takes a message and a severity, returns a boolean, and may
 * throw RemoteException.
 */
package com.dorbevel.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ErrorHandler extends Remote
{
    public boolean handleEvent(String message, int severity)
        throws RemoteException;
}
