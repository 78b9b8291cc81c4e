/*
 * Expression that evaluates to a double through a PropertyAccessor.
 */
package com.dorbevel;

public interface DoubleValueProvider
	extends Expression
{
	public double getDoubleValue(PropertyAccessor accessor);
}
