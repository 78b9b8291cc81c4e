/*
 * Serializable carrier of a session's path together with the id and checksum values that go with
 * it.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

public class SessionBeanReferenceHolder implements Serializable {
  public String path;
  public long id;
  public long checksum;
}
