/*
 * Holds a named boolean property and converts it on request: to a Boolean object, to the text
 * "true" or "false", or to 1 or 0 as a double.
 */
package com.dorbevel;

public class BooleanProperty extends PropertyValue {
    public boolean value;

    public Object getValue() {
        return ( (value) ? Boolean.TRUE : Boolean.FALSE );
    }

    public String getString()
    {
        return String.valueOf(value);
    }

    public double getDouble()
    {
        return ( (value) ? 1 : 0 );
    }
    
    public BooleanProperty( String name , boolean value ) {
        this.name = name;
        this.value = value;
    }
}
