/*
 * Home for optimistic entity beans that keys identities by primary key. It acts as its own
 * comparator for identitySet, so a holder and its bare key count as the same entry. The remove and
 * cache methods do nothing here, and the JNDI context is null.
 */
package com.dorbevel.server.ejb.optimistic;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.EJBHomeHolder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashSet;

import java.rmi.RemoteException;

import javax.ejb.Handle;
import javax.naming.Context;

public class OptimisticEntityEJBHome
extends AbstractEJBHome
implements ExternalComparator
{
  protected ApplicationContainer logger;
  protected boolean recursive;
  protected ExternalHashSet identitySet;
  private OptimisticEntityContext[] contextPool;

  public DataSourceConnectionContainer dataSourceContainer;

  public boolean __isLocal() {
	return false;
  }

  public void remove(Handle handle) {

  }

  public void remove(Object pkey) {

  }

  /**
   * A holder is compared by its payload, so a holder equals its bare key and two holders are equal
   * when their keys are equal; hashCode below keeps these hashes consistent.
   */
  public boolean equals(Object object1, Object object2) {
    if (object1 instanceof EJBHomeHolder)
    {
      if (object2 instanceof EJBHomeHolder)
        return ((EJBHomeHolder) object1).payload.equals(((EJBHomeHolder) object2).payload);
      else
        return ((EJBHomeHolder) object1).payload.equals(object2);
    }
    else
    {
      if (object2 instanceof EJBHomeHolder)
        return object1.equals(((EJBHomeHolder) object2).payload);
      else
        return object1.equals(object2);
    }
  }

  public int hashCode(Object obj) {
    if (obj instanceof EJBHomeHolder)
    {
      return ((EJBHomeHolder) obj).payload.hashCode();
    }
    else
    {
      return obj.hashCode();
    }
  }
 
  public void removeUnusedCache(boolean screaming) {
  }

  public String getBindingPath() {
    return bindingPath;
  }

  /**
   * Each call creates a new object for the identity; nothing is cached or added to identitySet.
   */
  public OptimisticEntityEJBObject createEJBObject(EJBHomeHolder identity) {
    OptimisticEntityEJBObject bean = new OptimisticEntityEJBObject();
    bean.identity = identity;
    return bean;

  }

  public Context getJndiContext() {
    return null;
  }
  
  private final void initDefaults() {
    identitySet = new ExternalHashSet(this);
    contextPool = new OptimisticEntityContext[10];
    
  }

  public OptimisticEntityEJBHome() throws RemoteException {
    super();
    initDefaults();
  }
}
