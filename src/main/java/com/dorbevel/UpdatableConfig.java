package com.dorbevel;

/**
 * A config that can tell whether its files changed since they were read, and read them again.
 */
public interface UpdatableConfig
{
  boolean isUpdated ();

  void update () throws InstantiationException;
}
