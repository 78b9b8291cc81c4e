/*
 * Declares storing and reading long values by name, throwing IOException.
 */
package com.dorbevel;

import java.io.IOException;

public interface LongStore
{
  public boolean setLongValue (String name, long value)
    throws IOException;

  public long getLongValue (String name)
    throws IOException;
}
