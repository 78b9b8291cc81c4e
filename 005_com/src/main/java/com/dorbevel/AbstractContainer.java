/*
 * Abstract EJB home base whose subclasses must supply their EjbSessionDescriptor.
 */
package com.dorbevel;

public abstract class AbstractContainer extends AbstractEJBHome
{

  abstract public EjbSessionDescriptor getDescriptor();
}
