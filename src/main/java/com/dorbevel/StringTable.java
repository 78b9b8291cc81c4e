/*
 * Store of ByteString entries addressed by int index: addString returns the index later passed to
 * getString and removeEntry, and each operation may throw IOException.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

public abstract class StringTable
{
  public abstract int addString(ByteString string)
    throws IOException;

  public abstract void compact()
    throws IOException;

  public abstract void removeEntry(int i)
    throws IOException;

  public abstract ByteString getString(int i)
    throws IOException;

  public abstract void commit()
    throws IOException;

  public abstract int[] getIndexes()
    throws IOException;
}
