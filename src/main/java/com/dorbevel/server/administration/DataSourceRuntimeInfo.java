/*
 * Serializable snapshot of one named data source's runtime state, holding two counts named cached
 * and used plus a queriable flag, all fixed at construction.
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

public class DataSourceRuntimeInfo
  implements Serializable
{
  public final static long serialVersionUID = -6523880675037506039L;
  
  private String name;

  private int cached;
  private int used;

  private boolean queriable;

  public int getUsed() {
    return used;
  }

  public int getCached() {
    return cached;
  }

  public String getName() {
    return name;
  }

  public boolean isQueriable() {
    return queriable;
  }

  /**
   * The total is computed as used + cached; for example name pool, cached 3, used 2 gives "pool -
   * cached: 3, used: 2, total: 5".
   */
  public String toString() {
    return new StringBuffer().append(name)
                             .append(" - cached: ")
                             .append(cached)
                             .append(", used: ")
                             .append(used)
                             .append(", total: ")
                             .append(used + cached)
                             .toString();
  }

  public DataSourceRuntimeInfo(String name, int cached, int used, boolean queriable) {
    this.name = name;
    this.cached = cached;
    this.used = used;

    this.queriable = queriable; // whether this data source can be queried
  }
}
