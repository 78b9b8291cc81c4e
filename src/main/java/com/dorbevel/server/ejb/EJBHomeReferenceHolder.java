/*
 * Serializable carrier for a home's JNDI path, with no behaviour of its own.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

public class EJBHomeReferenceHolder implements Serializable {
  public String homePath;
}
