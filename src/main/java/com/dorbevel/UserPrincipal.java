/*
 * Principal identified by a name and an alias; equality and hashing use both, while the source
 * data source plays no part.
 */
package com.dorbevel;

import com.dorbevel.sql.OrionPooledDataSource;

import java.security.Principal;

public class UserPrincipal
  implements Principal
{
  private String                    name;
  private String                    alias;
  final OrionPooledDataSource source;

  public String getName()
  {
    return this.name;
  }

  public int hashCode()
  {
    return this.name.hashCode() + this.alias.hashCode();
  }

  public boolean equals(Object other)
  {
    // A non-UserPrincipal argument raises ClassCastException, which is caught and answered with
    // false.
    try
    {
      return other != null && (this.name.equals(((UserPrincipal)other).name)) && (this.alias.equals(((UserPrincipal)other).alias));
    }
    catch (ClassCastException ignored)
    {
    }
    return false;
  }

  public UserPrincipal(OrionPooledDataSource source, String name, String alias)
  {
    this.source = source;
    this.name = name;
    this.alias = alias;
  }
}
