/*
 * Holds a named String property; getString and getValue return it as is, and getDouble parses it.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class StringProperty extends PropertyValue {
    public String value;

    public Object getValue() {
        return value;
    }

    public String getString()
    {
        return value;
    }
    
    public double getDouble() throws MessageFormatException
    {
        // A null value raises MessageFormatException, while non-numeric text such as "abc" lets
        // Double.parseDouble throw NumberFormatException instead.
        if ( value == null ) {
            throw new MessageFormatException( "cannot convert a null string to a double" );
        }
        return Double.parseDouble( value );
    }    
    
    public boolean isBoolean() {
        boolean isBoolean = false;
        if ( value == null ) {
            isBoolean = true;
        }
        return isBoolean; 
    }
    
    public StringProperty( String name , String value ) {
        this.name = name;
        this.value = value;
    }
}
