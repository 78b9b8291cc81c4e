/*
 * Compares two numeric operands with a three-valued result: 1 when left exceeds right, 0
 * otherwise, and 2 when either operand throws NumberFormatException. NaN on either side gives 0,
 * since > is then false.
 */
package com.dorbevel;

public class GreaterThanCondition implements BooleanExpression {
  private DoubleValueProvider left;
  private DoubleValueProvider right;

  public int evaluate(PropertyAccessor unusedThing) {
    try
    {
      double leftValue = left.getDoubleValue(unusedThing);
      double rightValue = right.getDoubleValue(unusedThing);
      if (leftValue > rightValue) {
        return 1;
      }
      else {
        return 0;
      }
    }
    catch (NumberFormatException numberFormatException)
    {
      return 2;
    }
  }

  public GreaterThanCondition(DoubleValueProvider left, DoubleValueProvider right)
  {
    this.left = left;
    this.right = right;
  }
}
