/*
 * Named property holding a string, returned unchanged as both its text and its value.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class StringValue2 extends PropertyValue {
	public String stringValue;
	
	public StringValue2(String name,String stringValue) {
		this.name=name;
		this.stringValue=stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public Object getValue() {
		return stringValue;
	}

	/**
	 * A null string raises MessageFormatException. Otherwise Double.parseDouble converts the text,
	 * so "2.5" gives 2.5, and text that does not parse throws NumberFormatException.
	 */
	public double getDoubleValue() throws MessageFormatException {
		if(stringValue==null)
			throw new MessageFormatException("cannot convert a null string to a double");
			
		return Double.parseDouble(stringValue);
	}
}
