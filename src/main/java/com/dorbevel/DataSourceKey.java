/*
 * Key for a data source per owner. Two keys are equal when their owners' bean names and their data
 * source names match, and hashCode combines the same two strings.
 */
package com.dorbevel;



import java.util.Set;

public class DataSourceKey
{
  private NamedSource owner;
  private String dataSourceName;
  private Set entries;

  public String getName()
  {
    return this.owner.getBeanName();
  }

  public boolean equals(Object o)
  {
    if ((o instanceof DataSourceKey)) {
      boolean eq = false;
      DataSourceKey key = (DataSourceKey)o;

      eq = (key.owner.getBeanName().equals(this.owner.getBeanName())) && 
        (key.dataSourceName.equals(this.dataSourceName));

      return eq;
    }

    return false;
  }

  public int hashCode()
  {
    // Uses the same fields as equals, so equal keys hash alike: a bean-name hash h and a
    // source-name hash d give 31*h+d.
    return 31 * this.owner.getBeanName().hashCode() + this.dataSourceName.hashCode();
  }

  public DataSourceKey(NamedSource owner, String dsName)
  {
    initFields();

    this.owner = owner;
    this.dataSourceName = dsName;
    if (dsName == null)
      throw new NullPointerException("dataSourceName was null");
  }

  private final void initFields()
  {
    this.entries = new UniqueArrayList();
  }
}
