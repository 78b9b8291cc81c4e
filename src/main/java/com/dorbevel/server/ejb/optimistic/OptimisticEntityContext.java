/*
 * Entity context for optimistic entity beans. The primary key and the remote object both come from
 * the identity holder, and both throw IllegalStateException until an identity is set; the local
 * object and local home are always null.
 */
package com.dorbevel.server.ejb.optimistic;

import com.dorbevel.EJBContextBase;
import com.dorbevel.EJBHomeHolder;
import com.dorbevel.server.ejb.AbstractEJBHome;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

public class OptimisticEntityContext
  extends EJBContextBase
  implements EntityContext
{
  protected OptimisticEntityEJBHome home;
  protected EJBHomeHolder identity;
  
  public Object getPrimaryKey() {
    if( identity == null )
      throw new IllegalStateException( "Not associated with an identity" );
    return identity.payload;
  }

  public EJBObject getEJBObject() {
    if( identity == null )
      throw new IllegalStateException( "Not associated with an identity" );
    return home.createEJBObject( identity );
  }

  public AbstractEJBHome getDorbevelHome() {
    return home;
  }

  public EJBLocalObject getEJBLocalObject() {
    return null;
  }
  
  public EJBLocalHome getEJBLocalHome() {
    return null;
  }

}
