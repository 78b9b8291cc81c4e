/*
 * Declares a single no-argument reset operation.
 */
package com.dorbevel;

public interface Refreshable2
{
  void reset();
}
