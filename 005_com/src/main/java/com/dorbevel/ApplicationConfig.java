/*
 * Config that hands out AuthPrincipal settings, by name or the default.
 */
package com.dorbevel;

import com.dorbevel.util.Config;

public interface ApplicationConfig
  extends Config
{
  public AuthPrincipal getNamedConfig(String name);

  public AuthPrincipal getDefaultConfig();
}
