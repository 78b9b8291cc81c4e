/*
 * Constant pool entry for a class reference. It writes a one-byte tag, then the two-byte index of
 * the entry that holds the class name.
 */
package com.dorbevel;

import java.io.IOException;

public
class ClassConstant
  extends ConstantPoolEntry
{
  public short nameIndex;

  public
  ClassConstant( short nameIndex )
  {
    this.nameIndex = nameIndex;
  }


  public
  void
    write( ExpandableByteStream s )
    throws IOException
  {
    // CONSTANT_Class tag
    s.write( 7 );
    s.writeShort( nameIndex );
  }


  public
  String
    toString( )
  {
    return "class "+nameIndex;
  }
}
