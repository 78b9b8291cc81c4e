/*
 * Lets an object hand over its CORBA reference to be marshalled in its place.
 */
package com.dorbevel;

import java.rmi.RemoteException;

public interface CorbaReferenceProvider
{
  Object _getCORBAReference() throws RemoteException;
}
