/*
 * Holds a named short property and offers it as a boxed Short, as decimal text, or as a double
 * with the same value, so -300 becomes -300.0.
 */
package com.dorbevel;

public class ShortProperty extends PropertyValue {
    public short value;

    public Object getValue() {
        return new Short(value);
    }

    public String getString()
    {
        return String.valueOf(value);
    }
    
    public double getDouble()
    {
        return value;
    }    
    
    public boolean isNull() {
        return true;
    }
    
    public ShortProperty( String name, short value ) {
        this.name = name;
        this.value = value;
    }
}
