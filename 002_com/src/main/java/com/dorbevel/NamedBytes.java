package com.dorbevel;

/**
 * Container object to hold a named set of bytes.
 */
public class NamedBytes
{
  private String name;
  private byte[] data;

  /**
   * The array reference is kept as given, with no copy made.
   */
  public NamedBytes(String name, byte[] data)
  {
    this.name = name;
    this.data = data;
  }

  public byte[] getBytes()
  {
    return data;
  }

  public String getName()
  {
    return name;
  }
}
