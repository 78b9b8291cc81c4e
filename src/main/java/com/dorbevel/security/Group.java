package com.dorbevel.security;

import java.security.Permission;
import java.util.Set;

/**
 * A named group of users, holding the permissions its members get.
 */
public interface Group
{
  public String getName();
  public String getDescription();
  public void setDescription(String description);
  public Set getPermissions();
  public void addPermission(Permission permission);
  public void removePermission(Permission permission);
  public boolean hasPermission(Permission permission);
}
