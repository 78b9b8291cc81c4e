/*
 * Local-view stateful session object built on the remote-style superclass. It converts each
 * RemoteException from remove, getPrimaryKey and isIdentical into an unchecked EJBException. Its
 * local home is the superclass's home cast to EJBLocalHome.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;

public abstract class LocalStatefulSessionEJBObject
  extends StatefulSessionEJBObject
  implements EJBLocalObject
{
  
  public void remove()
    throws RemoveException
  {
    try
    {
      super.remove();
    }
    catch (RemoteException e)
    {
      throw new EJBException(e);
    }
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome)getEJBHome();
  }
  
  public Object getPrimaryKey()
  {
    try
    {
      return super.getPrimaryKey();
    }
    catch (RemoteException e)
    {
      throw new EJBException(e);
    }
  }
  
  public boolean isIdentical(EJBLocalObject o)
  {
    try
    {
      // The argument is cast to EJBObject, so a local object that is not also an EJBObject fails
      // with ClassCastException.
      return super.isIdentical((EJBObject)o);
    }
    catch (RemoteException e)
    {
      throw new EJBException(e);
    }
  }
  
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, User user)
  {
    super(context, user);
  }
  
  /**
   * Passes date and hash unchanged to the superclass constructor.
   */
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, long date, long hash, User user)
  {
    super(context, date, hash, user);
  }

}
