/*
 * EJB object descriptor that carries an entity context in a public field.
 */
package com.dorbevel;

public abstract class AbstractEjbDescriptor 
  extends AbstractEJBObject
{
  public EntityContextImpl beanInfo;
}
