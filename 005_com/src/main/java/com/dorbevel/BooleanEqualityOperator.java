/*
 * Boolean expression that gives 1 when two sub-expressions evaluate to the same int and 0
 * otherwise.
 */
package com.dorbevel;

public
class BooleanEqualityOperator
  implements BooleanExpression
{
  private BooleanExpression left;
  private BooleanExpression right;

  /**
   * Creates a new BooleanEqualityOperator.
   */
  public BooleanEqualityOperator(BooleanExpression left, BooleanExpression right)
  {
    this.left  = left;
    this.right = right;
  }

  public int evaluate(PropertyAccessor p)
  {
    // Both sides use the same accessor, so two equal non-boolean results, such as 2 and 2, also
    // give 1.
    return (left.evaluate(p) == right.evaluate(p)) ? 1 : 0;
  }
}
