/*
 * Named property holding a short, offered as decimal text, as a boxed Short, or widened to a
 * double.
 */
package com.dorbevel;

public class ShortValue extends PropertyValue {
	public short shortValue;
	
	public ShortValue(String name,short shortValue) {
		this.name=name;
		this.shortValue=shortValue;
	}

	public String getStringValue() {
		return String.valueOf(shortValue);
	}

	public Object getValue() {
		return new Short(shortValue);
	}

	public double getDoubleValue() {
		return (double)shortValue;
	}
}
