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

  /** Looks up the entries this one names, which fails on a bad index; most entries name none. */
  public void link(ClassFileCodec codec)
 {
 }

 }
