package com.dorbevel;

import java.io.IOException;

  /**
   * One class-file constant pool entry; index is its slot, and writeTo emits tag and payload.
   */
  public
 abstract class ConstantPoolEntry
 {
  public short index;

  public abstract void writeTo(ByteWriter b)
       throws IOException;

 }
