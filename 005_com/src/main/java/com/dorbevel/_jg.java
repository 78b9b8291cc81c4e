/*
 * Abstract remote EJB object whose subclasses supply their own primary-key lookup.
 */
package com.dorbevel;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

abstract public class _jg extends RemoteObjectBase implements EJBObject
{
    public abstract Object lookupPrimaryKey() throws RemoteException;
}
