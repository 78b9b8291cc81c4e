/*
 * Named property holding a long, offered as decimal text, as a boxed Long, or as a double by
 * widening cast.
 */
package com.dorbevel;

public class LongValue extends PropertyValue {
	public long longValue;
	
	public LongValue(String name,long longValue) {
		this.name=name;
		this.longValue=longValue;
	}

	public String getStringValue() {
		return String.valueOf(longValue);
	}

	public Object getValue() {
		return new Long(longValue);
	}

	public double getDoubleValue() {
		return (double)longValue;
	}
}
