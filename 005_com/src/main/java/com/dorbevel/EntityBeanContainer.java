/*
 * Abstract base for entity bean homes. Two debug flags are read once at class initialization
 * through JavaEnvironment and default to false; subclasses map a primary key to its EJBObject.
 */
package com.dorbevel;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Base class for entity bean containers.
 */
public abstract class EntityBeanContainer extends AbstractEJBHome implements  Equivalence
{

  public final static boolean debugState   = JavaEnvironment.getBooleanProperty("ejb.debug.state", false);
  public final static boolean debugCache = JavaEnvironment.getBooleanProperty("ejb.cache.debug", false);

  abstract public EJBObject getEJBObject(Object primaryKey) throws RemoteException;
}
