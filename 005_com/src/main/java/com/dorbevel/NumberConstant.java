/*
 * Holds a fixed double and returns it, ignoring the context it is given.
 */
package com.dorbevel;

public class NumberConstant
    implements DoubleValueProvider
{
  private double value;

  public NumberConstant(double constant)
  {
    value = constant;
  }

  public double getDoubleValue(PropertyAccessor context)
  {
    return value;
  }

}
