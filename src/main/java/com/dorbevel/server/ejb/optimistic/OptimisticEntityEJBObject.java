package com.dorbevel.server.ejb.optimistic;

import com.dorbevel.EJBHomeHolder;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EntityHandle;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public class OptimisticEntityEJBObject
  extends AbstractEJBObject
{
  protected EJBHomeHolder identity;
  protected Object primaryKey;

  public Handle getHandle() {
    // The handle key comes from getPrimaryKey(), that is identity.payload, while the home path
    // comes from the identity's home.
    EntityHandle handle = new EntityHandle(this, this instanceof EJBLocalObject);
    handle.key = getPrimaryKey();
    handle.homePath = identity.optimisticHome.getBindingPath();
    return handle;
  }

  /**
   * Reads the key from identity.payload, not from the primaryKey field.
   */
  public Object getPrimaryKey() {
    return identity.payload;
  }

  public boolean isIdentical(EJBObject obj)
    throws RemoteException
  {
    // Compares only the keys that getPrimaryKey returns. A null key is never identical, not even to
    // the same object.
    if( !(obj instanceof OptimisticEntityEJBObject) )
      return false;
    return getPrimaryKey()!=null &&
           getPrimaryKey().equals( ((OptimisticEntityEJBObject) obj).getPrimaryKey() );

  }

  public void remove()throws RemoteException, RemoveException {

  }

  public EJBHome getEJBHome() {
    return identity.optimisticHome;
  }


  public void onCallEnd() {
    return;
  }

  public boolean isRecursive() {
    return identity.optimisticHome.recursive;
  }

  // ####################################################
  // CORBA
  // ####################################################

  public Object _getCORBAReference() {
    return null;
  }

  // ####################################################
  // Transaction Context
  // ####################################################

  public void endTransaction(ThreadState oldstate, boolean exitApplication) {
    return;
  }

  public void log(String message, Throwable throwable) {
    identity.optimisticHome.logger.log(message,throwable);
  }

}
