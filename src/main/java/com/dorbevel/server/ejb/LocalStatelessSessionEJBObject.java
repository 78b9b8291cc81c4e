/*
 * Local stateless session object built on the remote-style superclass. getPrimaryKey always
 * throws, and the local home is the superclass's home cast to EJBLocalHome. Identity checks cast
 * the argument to EJBObject and wrap any RemoteException in EJBException.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public class LocalStatelessSessionEJBObject
  extends StatelessSessionEJBObject
{
  public Object getPrimaryKey()
    throws EJBException
  {
    throw new EJBException("Session beans do not have primary keys");
  }
  
  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome) getEJBHome();
  }
  
  public boolean isIdentical(EJBLocalObject o)
  {
    try
    {
      return super.isIdentical((EJBObject)o);
    }
    catch (RemoteException e)
    {
      throw new EJBException(e);
    }
  }
  
  public LocalStatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    super(home);
  }
}
