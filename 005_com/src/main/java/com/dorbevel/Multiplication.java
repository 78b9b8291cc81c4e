/*
 * Multiplies two numeric sub-expressions, evaluating left and then right against the same context
 * on every call, with nothing cached.
 */
package com.dorbevel;

public class Multiplication
    implements DoubleValueProvider
{
  private DoubleValueProvider left;
  private DoubleValueProvider right;

  public Multiplication(DoubleValueProvider left, DoubleValueProvider right)
  {
    this.left = left;
    this.right = right;
  }

  public double getDoubleValue(PropertyAccessor context)
  {
    return left.getDoubleValue(context) * right.getDoubleValue(context);
  }
}
