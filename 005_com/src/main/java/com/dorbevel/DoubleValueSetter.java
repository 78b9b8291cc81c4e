/*
 * Callback that writes a double value through a PropertyAccessor.
 */
package com.dorbevel;

public interface DoubleValueSetter
{
	public void setDoubleValue(PropertyAccessor accessor,double value);
}
