package com.dorbevel.server.deployment;

import java.io.Serializable;

/**
 * A resource a ResourceProvider offers, by its name.
 */
public class ResourceInfo implements Serializable
{
  protected String name;

  public ResourceInfo(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
