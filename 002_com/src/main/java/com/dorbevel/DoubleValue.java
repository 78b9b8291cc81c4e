/*
 * Expression value that holds a fixed double and ignores whatever property store it is given.
 */
package com.dorbevel;

public class DoubleValue
  implements DoubleExtractor
{
  private double value;

  public DoubleValue (double v)
  {
    value = v;
  }

  public double getDoubleValue (PropertyStore2 store)
  {
    return value;
  }
}
