/*
 * Numeric expression that subtracts the right provider's value from the left's.
 */
package com.dorbevel;

public
class SubtractExpression
  implements DoubleValueProvider
{
  private DoubleValueProvider left;
  private DoubleValueProvider right;

  public
  SubtractExpression( DoubleValueProvider left, DoubleValueProvider right )
  {
    this.left = left;
    this.right = right;
  }

  public
  double
    getDoubleValue( PropertyAccessor p )
  {
    return left.getDoubleValue( p ) - right.getDoubleValue( p );
  }
}
