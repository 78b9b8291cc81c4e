/*
 * Remote EJBObject view of an entity bean that owns no state of its own: every call goes through
 * the subclass's getLocalObject() and forwards to that local object or its home. The remote home
 * is reached through the local home, and handles and CORBA references are derived from the same
 * local object.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.CorbaReferenceProvider;

import java.rmi.RemoteException;

import javax.ejb.EJBLocalObject;
import javax.ejb.Handle;

/**
 * This class is the remote view of a Entity EJB
 *
 */
public abstract class RemoteLocalEntity
  implements javax.ejb.EJBObject, CorbaReferenceProvider
{
  protected abstract EJBLocalObject getLocalObject();

  public void remove()
    throws javax.ejb.RemoveException
  {
    // And deleg to the local interface
    //
    getLocalObject().remove();
  }

  public javax.ejb.EJBHome getEJBHome()
  {
    // The local home must be an EntityEJBHome; its remote home is what remote clients receive.
    return ((EntityEJBHome)getLocalObject().getEJBLocalHome()).__getRemoteHome();
  }

  public boolean isIdentical(javax.ejb.EJBObject aObject)
  {
    // Only another RemoteLocalEntity can be identical, and identity is decided by comparing the
    // two local objects.
    if (aObject instanceof com.dorbevel.server.ejb.RemoteLocalEntity)
    return getLocalObject().isIdentical(((com.dorbevel.server.ejb.RemoteLocalEntity) aObject).getLocalObject());
    else
    return false;
  }


  public java.lang.Object getPrimaryKey()
  {
    return getLocalObject().getPrimaryKey();
  }


  public Handle getHandle()
    throws RemoteException
  {
    // The handle carries the primary key plus the binding path of the remote home, so getEJBHome()
    // must return a RemoteLocalEntityEJBHome here.
    EntityHandle h=new EntityHandle(this,false);
    h.key=getPrimaryKey();
    h.homePath=((RemoteLocalEntityEJBHome)getEJBHome()).getBindingPath();
    h.ejbObject=this;
    return h;
  }

  public java.lang.String toString()
  {
    StringBuffer sb=new StringBuffer();
    sb.append("Remote ");
    sb.append(getLocalObject());
    return sb.toString();
  }


  public java.lang.Object _getCORBAReference()
    throws RemoteException
  {
    // The local object must be an AbstractEJBObject to supply the CORBA reference.
    return ((AbstractEJBObject)getLocalObject())._getCORBAReference();
  }
  
}
