package com.dorbevel.server.ejb;

/**
 * Hands out the ids of entities whose primary key the container makes (EntityEJBHome,
 * DefaultIdentityGenerator).
 */
public interface IdentityGenerator
{
  public long getNext();
}
