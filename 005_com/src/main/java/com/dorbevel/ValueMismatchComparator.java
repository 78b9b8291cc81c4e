/*
 * Evaluates two boolean expressions against the same accessor and yields 0 when their integer
 * results are equal, 1 when they differ.
 */
package com.dorbevel;

public class ValueMismatchComparator
  implements BooleanExpression
{
  private BooleanExpression subFirst;
  private BooleanExpression subSecond;

  public ValueMismatchComparator(BooleanExpression paramBooleanExpression1, BooleanExpression paramBooleanExpression2)
  {
    this.subFirst = paramBooleanExpression1;
    this.subSecond = paramBooleanExpression2;
  }

  public int evaluate(PropertyAccessor paramPropertyAccessor)
  {
    // Results 1 and 1 give 0, while 1 and 0 give 1.
    return this.subFirst.evaluate(paramPropertyAccessor) == this.subSecond.evaluate(paramPropertyAccessor) ? 0 : 1;
  }
}
