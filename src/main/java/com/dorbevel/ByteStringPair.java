/*
 * Mutable holder pairing two ByteStrings with an int index; it has no methods.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ByteStringPair
{
  public ByteString nameBytes;
  public ByteString valueBytes;

  public int index;
}
