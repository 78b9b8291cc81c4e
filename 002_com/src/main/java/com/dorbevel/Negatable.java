/*
 * Implemented by query nodes that can invert their own condition in place.
 */
package com.dorbevel;

public interface Negatable
{
  public void negate();
}
