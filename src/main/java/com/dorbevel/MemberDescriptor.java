/*
 * Holder for a member's access flags, name index, descriptor index and data bytes. They are set
 * once in the constructor and read through getters, with no setters.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public
class MemberDescriptor
{
  protected int accessFlags;
  protected int nameIndex;
  protected int descriptorIndex;
  /**
   * Stored as given, not copied.
   */
  protected ByteString   data;


  public MemberDescriptor( int accessFlags,
                           int     nameIndex,
                           int     descriptorIndex,
                           ByteString   data )
  {
    this.accessFlags     = accessFlags;
    this.nameIndex       = nameIndex;
    this.descriptorIndex = descriptorIndex;
    this.data            = data;
  }

  public int
    getAccessFlags()
  {
    return accessFlags;
  }

  public int
    getNameIndex()
  {
    return nameIndex;
  }

  public int
    getDescriptorIndex()
  {
    return descriptorIndex;
  }

  public ByteString
    getData()
  {
    return data;
  }
}
