/*
 * Bundles a pattern, a method name, a type code, a SecurityConstraint, a RuntimeSecurityRole and
 * an rpc flag into one record of public fields, with no behavior of its own.
 */
package com.dorbevel;

import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.http.deployment.SecurityConstraint;
import com.dorbevel.util.ByteString;

public class SecurityConstraintEntry
{
  public ByteString pattern;
  public ByteString methodName;
  public int type;
  public SecurityConstraint constraint;
  public RuntimeSecurityRole role;
  public boolean rpc;
}
