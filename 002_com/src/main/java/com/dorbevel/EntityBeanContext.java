/*
 * Entity bean context that gives a bean its own component and home views. Component views come
 * from the inherited wrapper field, which is null until the entity has an identity. Calls made
 * before then throw IllegalStateException naming setEntityContext or ejbCreate, chosen by
 * AbstractEJBHome.isInSetContextMethod. The remote views throw the same exception type when the
 * bean offers no remote interface.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEntityContext;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

public class EntityBeanContext extends DorbevelEntityContext {
  public EJBObject getEJBObject() {
    if ( super.wrapper == null )
    {
      String s = AbstractEJBHome.isInSetContextMethod() ? "setEntityContext" : "ejbCreate" ;
      throw new IllegalStateException( "Can not call getEJBObject() inside " +s+"(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4" );
    }
    EJBObject EJBObject = super.wrapper.getRemoteObject() ;
    if ( EJBObject == null )
      throw new IllegalStateException( "This EJB does not provide a remote interface view" );
    return EJBObject;
  }

  public EJBLocalObject getEJBLocalObject() {
    if ( super.wrapper == null )
    {
      String s = AbstractEJBHome.isInSetContextMethod() ? "setEntityContext" : "ejbCreate" ;
      throw new IllegalStateException( "Can not call getEJBLocalObject() inside " +s+"(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4" );
    }
    // The wrapper itself is the local object, so it is cast rather than looked up.
    return (EJBLocalObject)super.wrapper;
  }

  public EntityBeanContext(EntityEJBHome beanHome, EntityBean instance) {
    super ( beanHome,  instance);
  }

  public EJBLocalHome getEJBLocalHome() {
    return (EJBLocalHome)super.home;
  }

  public EJBHome getEJBHome() {
    // The remote home is reached through the local home object; a null result means the bean has
    // no remote view.
    EJBHome remoteHome = ((AbstractEJBHome)super.home).__getRemoteHome();
    if ( remoteHome == null )
      throw new IllegalStateException( "This EJB does not provide a remote interface view" );
    return remoteHome;
  }
}
