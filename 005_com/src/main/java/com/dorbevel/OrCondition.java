/*
 * Three-valued OR in which 2 marks an unknown operand: the result is 1 if either side is 1, 2 only
 * when both are 2, and otherwise 0. Both sides are always evaluated, so 0 OR 2 gives 0.
 */
package com.dorbevel;

public class OrCondition implements BooleanExpression {
  private BooleanExpression left;
  private BooleanExpression right;

  public int evaluate(PropertyAccessor unusedThing) {
    int leftValue = left.evaluate(unusedThing);
    int rightValue = right.evaluate(unusedThing);
    if ((leftValue == 2) && (rightValue == 2))
      return 2;
    if ((leftValue == 1) || (rightValue == 1)){
      return 1;
    }
    return 0;
  }

  public OrCondition(BooleanExpression left, BooleanExpression right)
  {
    this.left = left;
    this.right = right;
  }
}
