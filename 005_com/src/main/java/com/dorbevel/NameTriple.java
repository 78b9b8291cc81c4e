/*
 * Immutable holder of three strings, scope, key and location, set once by the constructor and read
 * through getters.
 */
package com.dorbevel;

public class NameTriple
{
  private String scope;
  private String key;
  private String location;

  public NameTriple(String scope, String key, String location)
  {
    this.scope = scope;
    this.key = key;
    this.location = location;
  }

  public String getScope()
  {
    return scope;
  }

  public String getKey()
  {
    return key;
  }

  public String getLocation()
  {
    return location;
  }
}
