/*
 * Named property holding one byte, offered as decimal text, as a boxed Byte, or widened to a
 * double.
 */
package com.dorbevel;

public class ByteValue extends PropertyValue {
	public byte byteValue;
	
	public ByteValue(String name,byte byteValue) {
		this.name=name;
		this.byteValue=byteValue;
	}

	public String getStringValue() {
		return String.valueOf(byteValue);
	}

	public Object getValue() {
		return new Byte(byteValue);
	}

	public double getDoubleValue() {
		return (double)byteValue;
	}
}
