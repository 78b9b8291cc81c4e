/*
 * A Principal that can also report an identity string, role membership and permission checks.
 */
package com.dorbevel;

import java.security.Permission;
import java.security.Principal;

public interface AuthPrincipal extends Principal
{
  public String getIdentity();
  public boolean hasRole(String role);
  public boolean hasPermission(Permission perm);
}
