/*
 * Named property holding one char. Its double value is the char's numeric code, so 'A' gives 65.0.
 */
package com.dorbevel;

public class CharValue extends PropertyValue {
	public char charValue;
	
	public CharValue(String name,char charValue) {
		this.name=name;
		this.charValue=charValue;
	}

	public String getStringValue() {
		return String.valueOf(charValue);
	}

	public Object getValue() {
		return new Character(charValue);
	}

	public double getDoubleValue() {
		return charValue;
	}
}
