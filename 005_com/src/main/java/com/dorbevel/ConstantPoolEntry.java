/*
 * Base for constant-pool entries; each subclass writes its own tagged binary form.
 */
package com.dorbevel;

import java.io.IOException;

public abstract class ConstantPoolEntry
{

  public ConstantPoolEntry ()
  {
  }

  public abstract void write(ExpandableByteStream out) throws IOException;

  public short tag;
}
