/*
 * Remote home for an entity bean that wraps a local home and forwards removal, binding path,
 * naming context, bean callback and object lookup to it. Metadata and binding path are held here
 * for remote clients. The binding path can be set only once.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EjbHomeServant;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.naming.Context;

public class RemoteLocalEntityEJBHome implements javax.ejb.EJBHome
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
   * Invoked by remote client
   */
  public EJBMetaData getEJBMetaData()
  {
    return metaData;
  } // end of getEJBMetaData

  /**
   * Invoked by remote client
   */
  public HomeHandle getHomeHandle()
  {
    // The handle is built from the stored binding path, which is still null until setBindingPath
    // has been called.
    return new DorbevelHomeHandle(bindingPath,this);
  } // end of getHomeHandle

  /**
   * Invoked by remote client
   */
  public void remove(Handle handle)
       throws RemoteException,RemoveException
  {
    try
    {
      localHome.remove(handle);
    }catch (NoSuchObjectLocalException e)
    {
      // A missing local object becomes the RMI NoSuchObjectException with the same message, so
      // remote callers get a RemoteException subtype.
      throw new NoSuchObjectException(e.getMessage());
    }
  } // end of remove


  /**
   * Invoked by remote client
   */
  public void remove(Object primaryKey)
       throws RemoteException,RemoveException
  {
    try
    {
      localHome.remove(primaryKey);
    }catch (NoSuchObjectLocalException e)
    {
      throw new NoSuchObjectException(e.getMessage());
    }
  } // end of remove


  public String getBindingPath()
  {
    return bindingPath;
  }

  public void setBindingPath(String newBindingPath)
  {
    // Any second call is rejected with SecurityException, even one passing the same path.
    if (bindingPath!=null)
      throw new SecurityException("bindingPath already set");

    bindingPath=newBindingPath;

    // Any Throwable from forwarding is swallowed, including a failing cast, so this home can keep
    // a path that the local home never received.
    try
    {
      ((AbstractEJBHome)localHome).setBindingPath(newBindingPath);
    } catch (Throwable t)
    {
    }
  } // end of setBindingPath


  public void setContext2(Context newContext)
  {
    ((AbstractEJBHome)localHome).setContext(newContext);
  } // end of setContext


  public void setEJBMetaData(EJBMetaData newMetaData)
  {
    metaData=newMetaData;
  } // end of setEJBMetaData


  public java.lang.String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("Remote ");
    sb.append(localHome);
    return sb.toString();
  }

  public void setEjbCallback(EjbHomeServant ejbCallback)
 {
	  ((AbstractEJBHome) localHome).setBean(ejbCallback);
 }

  public EJBObject getEJBObject(Object primaryKey) throws RemoteException
  {
	// The local home must be an EntityEJBHome; it supplies a lazily created instance for the key,
	// whose wrapped EJBObject is returned.
	return ((EntityEJBObject)((EntityEJBHome)localHome).getLazyInstance(primaryKey)).getWrappedEJBObject();
  }
  
  public RemoteLocalEntityEJBHome(EJBLocalHome aLocalHome)
  {
    localHome=aLocalHome;
  }
  
}
