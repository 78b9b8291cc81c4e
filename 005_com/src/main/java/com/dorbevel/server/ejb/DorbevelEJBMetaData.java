/*
 * Holds descriptive data about a bean: its home, its interface classes, whether it is a session
 * bean, and two counters. The data is exposed only through the EJBMetaData getters and a pair of
 * int accessors, and the class is Serializable so the whole record can be passed by value.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

public class DorbevelEJBMetaData implements EJBMetaData, Serializable {
    public static final long serialVersionUID = 455465472245454L;
  private EJBHome home;
  private boolean isSession;
  private boolean isStatelessSession;
  private Class remoteClass;
  private Class homeInterfaceClass;
  private Class primaryKeyClass;

  private int used;
  private int pooled;

  public EJBHome getEJBHome()
  {
    return this.home;
  }

  public Class getPrimaryKeyClass()
  {
    // Session beans have no primary key, so a null primaryKeyClass is read as session metadata. In
    // that case the call fails with an unchecked RuntimeException instead of returning null.
    if (this.primaryKeyClass == null) {
      throw new RuntimeException("Cannot call EJBMetaData.getPrimaryKeyClass() on a SessionBean EJBMetaData object");
    }

    return this.primaryKeyClass;
  }

  public Class getHomeInterfaceClass()
  {
    return this.homeInterfaceClass;
  }

  public Class getRemoteInterfaceClass()
  {
    return this.remoteClass;
  }

  public boolean isSession()
  {
    return this.isSession;
  }

  public boolean isStatelessSession()
  {
    return this.isStatelessSession;
  }

  public int getUsed() {
    return this.used;
  }

  public int getPooled() {
    return this.pooled;
  }
}
