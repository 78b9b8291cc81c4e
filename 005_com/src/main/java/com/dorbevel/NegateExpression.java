/*
 * Numeric expression that returns the negated value of its operand.
 */
package com.dorbevel;

public
class NegateExpression
  implements DoubleValueProvider
{
  private DoubleValueProvider operand;

  public
  NegateExpression( DoubleValueProvider operand )
  {
    this.operand = operand;
  }

  public
  double
    getDoubleValue( PropertyAccessor p )
  {
    return -operand.getDoubleValue( p );
  }
}
