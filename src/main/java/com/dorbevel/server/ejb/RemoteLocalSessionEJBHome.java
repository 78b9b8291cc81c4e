package com.dorbevel.server.ejb;

import com.dorbevel.EjbHomeServant;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.naming.Context;

public class RemoteLocalSessionEJBHome implements javax.ejb.EJBHome
{
  private EJBLocalHome localHome;

  /**
   * The meta data of this EJB
   */
  public javax.ejb.EJBMetaData metaData;

  /**
   * The binding path of this EJB
   */
  public String bindingPath;
  
  /**
   * Selects the handle type returned by RemoteLocalSession.getHandle().
   */
  public boolean stateful;
  
  public boolean isStateful()
  {
      return stateful;
  }
  

  public EJBMetaData getEJBMetaData()
  {
    return metaData;
  } // end of getEJBMetaData


  /**
   * Invoked by remote client
   *
   *
   */
  public HomeHandle getHomeHandle()
  {
    return new DorbevelHomeHandle(bindingPath,this);
  } // end of getHomeHandle




  /**
   * Invoked by remote client
   */
  public void remove(Handle handle)
       throws RemoteException,RemoveException
  {
      localHome.remove(handle);
  } // end of remove


  /**
   * Invoked by remote client
   */
  public void remove(Object primaryKey)
       throws RemoteException,RemoveException
  {
      // The key must be a RemoteLocalSession, and its local object is what the local home removes.
      // Any other type throws ClassCastException.
      localHome.remove(((RemoteLocalSession)primaryKey).getLocalObject());
  } // end of remove



  public void setBindingPath(String newBindingPath)
  {
    // Set once only; a second call throws SecurityException.
    if (bindingPath!=null)
      throw new SecurityException("bindingPath already set");

    bindingPath=newBindingPath;

    // Failures while passing the path to the local home are swallowed, and the path stays set
    // here.
    try
    {
      ((AbstractEJBHome)localHome).setBindingPath(newBindingPath);
    } catch (Throwable t)
    {
    }
  } // end of setBindingPath


  public void setContext3(Context newContext)
  {
    ((AbstractEJBHome)localHome).setContext(newContext);
  } // end of setContext


  public void setEJBMetaData(EJBMetaData newMetaData)
  {
    metaData=newMetaData;
  } // end of setEJBMetaData


  public void setEjbCallback(EjbHomeServant ejbCallback)
  {
	  ((AbstractEJBHome) localHome).setBean(ejbCallback);
  }


  public java.lang.String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("Remote ");
    sb.append(localHome);
    return sb.toString();
  }
	  

  public EJBObject getSingletonObject()
  {
      // Only valid when the local home is a StatelessSessionEJBHome.
      return ((StatelessSessionEJBHome) localHome).getSingletonInstance();
  }
  
  public RemoteLocalSessionEJBHome(EJBLocalHome aLocalHome)
  {
    localHome=aLocalHome;
  }

}
