/*
 * Numeric expression that raises base to exponent with Math.pow, evaluating the base first; 2 and
 * 10 yield 1024.0, and a negative base with a fractional exponent yields NaN.
 */
package com.dorbevel;

public class PowerExpression implements DoubleValueProvider {
  private DoubleValueProvider base;
  private DoubleValueProvider exponent;

  public double getDoubleValue(PropertyAccessor unusedThing)
  {
    return Math.pow(base.getDoubleValue(unusedThing), exponent.getDoubleValue(unusedThing));
  }

  public PowerExpression(DoubleValueProvider base, DoubleValueProvider exponent)
  {
    this.base = base;
    this.exponent = exponent;
  }
}
