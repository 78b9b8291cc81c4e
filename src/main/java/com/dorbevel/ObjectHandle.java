/*
 * Identifies an object on a particular RMI connection by owner, sequence number and object id.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ObjectHandle
{
  RmiConnection owner;
  long sequence;
  ByteString objectId;
  boolean pinned;
  
  public boolean equals(Object o)
  {
    if ((o instanceof ObjectHandle))
    {
      ObjectHandle other = (ObjectHandle)o;
      boolean equals = false;
      // The owner is compared by reference and objectId by equals, while pinned is ignored, so two
      // handles differing only in pinning are equal.
      if ((other.owner == this.owner) && 
        (other.sequence == this.sequence) && (other.objectId.equals(this.objectId))) {
        equals = true;
      }
      return equals;
    }
    return false;
  }
  
  public int hashCode()
  {
    // The sum is computed as a long and truncated to int. This is consistent with equals, because
    // equal handles share the same owner, sequence and objectId.
    return (int)(this.sequence + this.owner.hashCode() + this.objectId.hashCode());
  }
  
  public ObjectHandle(RmiConnection context, long sequence, ByteString objectId, boolean pinned)
  {
    this.owner = context;
    this.sequence = sequence;
    this.objectId = objectId;
    this.pinned = pinned;
  }
}
