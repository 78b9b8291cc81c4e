/*
 * Public holder for a name, its value and a stored hash.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class CachedName
{
  public ByteString name;
  public ByteString value;
  public int hashCode;
}
