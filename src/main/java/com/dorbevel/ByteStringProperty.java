/*
 * Wraps a named ByteString value; getDouble parses its text form, so non-numeric text makes
 * Double.parseDouble throw NumberFormatException.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ByteStringProperty extends PropertyValue {

    public ByteString value;

    public Object getValue() {
        return value;
    }

    public String getString()
    {
        return value.toString();
    }
    
    public double getDouble()
    {
        return Double.parseDouble(value.toString());
    }
        
    public ByteStringProperty ( String name , ByteString value ) {
        this.name = name;
        this.value = value;
    }
}
