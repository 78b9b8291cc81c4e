/*
 * Holds two BooleanExpression operands and combines their integer results on each evaluate call.
 */
package com.dorbevel;

/**
 * Combines two three-valued results: 2 only if both are 2, otherwise 1 if
 * either is 1, otherwise 0.
 */
public class ThreeValuedAndOperator
  implements BooleanExpression
{
  private BooleanExpression left, right;

  public int evaluate( Variables attributes )
  {
    // Both sides are always evaluated, left first, with no short-circuit.
    int left_evaluated = left.evaluate(attributes);
    int right_evaluated = right.evaluate(attributes);

    if (left_evaluated == 2 &&
      right_evaluated == 2)
    {
      return 2;
    }
    else if (left_evaluated == 1 ||
      right_evaluated == 1)
    {
      // Example: results 0 and 1 give 1, while 0 and 2 give 0.
      return 1;
    }
    else
    {
      return 0;
    }
  }

  public ThreeValuedAndOperator
    ( BooleanExpression left, BooleanExpression right )
  {
    this.left = left;
    this.right = right;
  }
}
