/*
 * Expression that evaluates to a String through a PropertyAccessor.
 */
package com.dorbevel;

public interface StringValueProvider
	extends Expression
{
	public String getStringValue(PropertyAccessor accessor);
}
