/*
 * Lets literal nodes give their value both as text and as a boxed Number.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public interface ConstantValue
{
  public ByteString toByteString();
  
  public Number toNumber();
}
