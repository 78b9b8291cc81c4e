/*
 * Numeric expression that divides one value provider's result by another's.
 */
package com.dorbevel;

public
class DivideExpression
  implements DoubleValueProvider
{
  private DoubleValueProvider dividend;
  private DoubleValueProvider divisor;

  public
  DivideExpression( DoubleValueProvider dividend, DoubleValueProvider divisor )
  {
    this.dividend = dividend;
    this.divisor = divisor;
  }

  public
  double
    getDoubleValue( PropertyAccessor p )
  {
    // This is double division, so a zero divisor yields infinity or NaN rather than an exception.
    return dividend.getDoubleValue( p ) / divisor.getDoubleValue( p );
  }
}
