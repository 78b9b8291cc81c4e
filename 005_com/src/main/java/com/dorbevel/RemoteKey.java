/*
 * Identifies an object by its owning connection instance, a numeric id and a byte key. The shared
 * flag plays no part in equality or hashing.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class RemoteKey
{
  RMIConnection owner;
  long id;
  ByteString key;
  boolean shared;

  public RemoteKey(RMIConnection owner, long id, ByteString key, boolean shared)
  {
    this.owner = owner;
    this.id = id;
    this.key = key;
    this.shared = shared;
  }

  public boolean equals(Object obj)
  {
    if(obj instanceof RemoteKey)
    {
      RemoteKey other = (RemoteKey)obj;
      if(other.owner == owner && other.id == id && other.key.equals(key))
        return true;      
      return false;
    } else
      return false;
  }

  public int hashCode()
  {
    return (int)(id + owner.hashCode() + key.hashCode());
  }


}
