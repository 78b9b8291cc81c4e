/*
 * Interface for objects exposing a single no-argument refresh operation.
 */
package com.dorbevel;

public abstract interface Refreshable
{
  public abstract void refresh();
}
