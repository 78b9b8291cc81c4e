package com.dorbevel;

/**
 * Stands in for an argument that an operator does not have.
 */
public class VoidValue implements Marker4
{
  /**
   * Used in error messages, such as the operand error in ConstantParser.
   */
  public String toString()
  {
    return "[void]";
  }
}
