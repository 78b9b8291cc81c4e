/*
 * Declares looking up a long size by name, throwing IOException.
 */
package com.dorbevel;

import java.io.IOException;

public interface SizeProvider
{
  public long getSize (String name)
    throws IOException;
}
