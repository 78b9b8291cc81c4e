/*
 * Principal identified by a pair: a JNDI name and a user name. Equality and hash use only those
 * two strings, not the pooled data source the principal carries.
 */
package com.dorbevel;

import com.dorbevel.sql.OrionPooledDataSource;

import java.security.Principal;

public class DataSourcePrincipal implements Principal
{
  private String principalName;
  private String alias;

  public int hashCode()
  {
    return principalName.hashCode() + alias.hashCode();
  }

  public boolean equals(Object o)
  {
    try
    {
      return o != null && principalName.equals(((DataSourcePrincipal)o).principalName)
        && alias.equals(((DataSourcePrincipal)o).alias);
    } catch (ClassCastException e)
    {
      return false;
    }
  }

  public DataSourcePrincipal(OrionPooledDataSource datasource, String jndiName, String userName)
  {
    this.dataSource = datasource;
    // Calling getClass on a null argument throws NullPointerException, so a null data source fails
    // at this point.
    datasource.getClass();
    this.principalName = jndiName;
    this.alias = userName;
  }

  public String getName()
  {
    return principalName;
  }

  final OrionPooledDataSource dataSource;
}
