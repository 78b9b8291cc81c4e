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

  public boolean equals(Object paramObject)
  {
    try
    {
      return paramObject != null && (this.name.equals(((UserPrincipal)paramObject).name)) && (this.alias.equals(((UserPrincipal)paramObject).alias));
    }
    catch (ClassCastException localClassCastException)
    {
    }
    return false;
  }

  public UserPrincipal(OrionPooledDataSource paramOrionPooledDataSource, String paramString1, String paramString2)
  {
    this.source = paramOrionPooledDataSource;
    this.name = paramString1;
    this.alias = paramString2;
  }
}
