/*
 * Pairs a class name with its source bytes so they can be passed on as a CompilableSource; both
 * values are returned exactly as given to the constructor.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * A bit of data with an associated name.
 */
public class NamedBytes
  implements CompilableSource
{
  private String name;
  private ByteString data;

  public String getClassName()
  {
    return name;
  }

  public ByteString getSourceBytes()
  {
    return data;
  }

  public NamedBytes
    ( String name, ByteString data )
  {
    this.name = name;
    this.data = data;
  }
}
