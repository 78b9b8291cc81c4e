/*
 * Holds a named int property and offers it boxed as an Integer, as decimal text, or widened
 * exactly to a double, so 42 becomes 42.0.
 */
package com.dorbevel;

public class IntProperty extends PropertyValue {
    public int value;

    public Object getValue()
    {
        return new Integer(value);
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
    
    public IntProperty( String name , int value ) {
        this.name = name;
        this.value = value;
    }
}
