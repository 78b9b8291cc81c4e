/*
 * Three-valued numeric test that returns 1 when both sides give the same double and 0 when they
 * differ. It returns 2 when either side throws NumberFormatException.
 */
package com.dorbevel;

public class NumericEqualsCondition
  implements BooleanExpression
{
  private WeightedScorer left;
  private WeightedScorer right;

  public int evaluate(Variables v)
  {
    try
    {
      // The comparison is exact, so NaN on either side gives 0.
      if (this.left.evaluateNumber(v) == this.right.evaluateNumber(v)) {
        return 1;
      }
      return 0;
    }
    catch (NumberFormatException nfe) {
    }
    return 2;
  }

  public NumericEqualsCondition(WeightedScorer aleft, WeightedScorer aright)
  {
    this.left = aleft;
    this.right = aright;
  }
}
