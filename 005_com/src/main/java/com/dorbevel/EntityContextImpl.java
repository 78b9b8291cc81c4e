/*
 * EntityContext implementation that holds a public reference to an entity bean container.
 */
package com.dorbevel;

import javax.ejb.EntityContext;

public class EntityContextImpl extends AbstractMarker implements EntityContext
{
  public EntityBeanContainer container;
}
