package com.dorbevel;

/**
 * A void value.
 */
public class VoidValue
  implements Marker2
{
  /**
   * Fixed text; every void value prints the same way.
   */
  public String toString ()
  {
    return "[void]";
  }
}
