package com.dorbevel;

/**
 * Result is 1, 0 or 2 rather than a boolean, so a non-numeric value can be reported separately.
 */
public class GreaterOrEqualComparison
    implements BooleanExpression
{
  private DoubleValueProvider left;
  private DoubleValueProvider right;

  public GreaterOrEqualComparison(DoubleValueProvider left, DoubleValueProvider right)
  {
    this.left = left;
    this.right = right;
  }

  //1 when the comparison holds, 0 when it does not, 2 when a value is not numeric
  public int evaluate(PropertyAccessor context)
  {
    try
    {
      // A NaN operand makes the comparison false, giving 0, not 2. The left side is evaluated
      // first.
      return left.getDoubleValue(context) >= right.getDoubleValue(context)
        ? 1 : 0;
    } catch(NumberFormatException e)
    {
      return 2;
    }
  }
}
