/*
 * Pairs a method-info style name, type descriptor and access flags with the class file of the
 * entry's value type.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class NamedTypedEntry extends MethodInfo
{
  public DefaultClassFile valueType;

  public NamedTypedEntry (ByteString name, ByteString type, 
                          int access, DefaultClassFile valueType)
  {
    super(name, type, access);
    this.valueType = valueType;
  }
}
