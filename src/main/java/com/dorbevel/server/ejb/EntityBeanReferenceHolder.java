/*
 * Serializable pair of a home JNDI path and a primary key that together name one entity.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

public class EntityBeanReferenceHolder implements Serializable {
  public String homePath;
  public Object primaryKey;
}
