/*
 * Compares two numeric values read through a property accessor. It returns 0 when they are equal,
 * 1 when they differ, and 2 when reading either value throws NumberFormatException.
 */
package com.dorbevel;

public class NumericEvaluator implements BooleanExpression
{
  private DoubleValueProvider left;
  private DoubleValueProvider right;

  public NumericEvaluator(DoubleValueProvider left,DoubleValueProvider right)
  {
    this.left = left;
    this.right = right;
  }

  public int evaluate(PropertyAccessor accessor)
  {
    try
    {
      double l = left.getDoubleValue(accessor);
      double r = right.getDoubleValue(accessor);

      // Double == means NaN never matches, and 0.0 matches -0.0.
      return (l==r) ? 0 : 1;
    }
    catch (NumberFormatException e)
    {
      // 2 signals that a value could not be read as a number
      return 2;
    }
  }
}
