/*
 * Acts as the remote-facing object for a stateless session bean, and its identity comes entirely
 * from the home it was built for. Any two instances sharing one home count as identical, and
 * handles are built from that home's binding path. The remove, endTransaction and onCallEnd hooks
 * do nothing, so no per-object state is kept.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EjbHomeServant;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.EmptyRemote;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public class StatelessSessionEJBObject extends AbstractEJBObject implements EmptyRemote
{
  /**
   * Set by the constructor. isIdentical compares it by reference, and getHandle, log and toString
   * dereference it, so it must not be null.
   */
  public StatelessSessionEJBHome home;

  public synchronized Handle getHandle() throws RemoteException
  {
    // The handle is seeded with this object, so its getEJBObject can return it without a JNDI
    // lookup. The flag records whether the home is a LocalStatelessSessionEJBHome.
    return new StatelessSessionHandle(home.bindingPath, this, (home instanceof LocalStatelessSessionEJBHome));
  }

  public boolean isIdentical(EJBObject e) throws RemoteException
  {
    if ( e instanceof StatelessSessionEJBObject &&
         ((StatelessSessionEJBObject) e).home == home )
      return true;
    else
      return false;
  }

  public void remove()
    throws RemoveException
  {
  }

  public void endTransaction(ThreadState ts, boolean commit)
  {
  }

  public void log(String message, Throwable t)
  {
    home.log(message, t);
  }

  protected void onCallEnd()
  {
  }

  public EJBHome getEJBHome()
  {
    return home;
  }

  public Object getPrimaryKey() throws RemoteException
  {
    throw new OrionRemoteException( "Session beans do not have primary keys" );
  }

  public boolean isRecursive()
  {
    return false;
  }

  public String toString()
  {
    return home.bindingPath + " stateless session";
  }

  public EJBObject getWrappedEJBObject()
  {
    return null;
  }

  /**
   * The home's bean is cast to EjbHomeServant, so a home whose bean is not one makes this throw
   * ClassCastException.
   */
  public Object _getCORBAReference()
  {
    return ((EjbHomeServant)home.bean).getSingletonReference();
  }

  public StatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    this.home = home;
  }
}
