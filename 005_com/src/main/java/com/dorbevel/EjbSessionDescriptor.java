/*
 * EJB object descriptor that carries a container for session information.
 */
package com.dorbevel;

public
class EjbSessionDescriptor
  extends AbstractEJBObject
{
  public AbstractContainer sessionInfo;
}
