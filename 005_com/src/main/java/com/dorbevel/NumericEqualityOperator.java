/*
 * Boolean expression comparing two numeric values. It gives 1 for equal, 0 for unequal, and 2 when
 * a value cannot be parsed.
 */
package com.dorbevel;

public
class NumericEqualityOperator
  implements BooleanExpression
{
  private DoubleValueProvider left;
  private DoubleValueProvider right;


  public NumericEqualityOperator(DoubleValueProvider left, DoubleValueProvider right)
  {
    this.left  = left;
    this.right = right;
  }


  public int evaluate(PropertyAccessor p)
  {
    try
    {
      double lv = left.getDoubleValue(p);
      double rv = right.getDoubleValue(p);

      // NaN on either side compares unequal and gives 0.
      return (lv == rv) ? 1 : 0;
    }
    catch (NumberFormatException e)
    {
      // A NumberFormatException from either side gives 2, distinct from 0 and 1.
      return 2;
    }
  }
}
