/*
 * Holds a named double property, returned unchanged by getDouble, boxed by getValue and as Java
 * decimal text by getString, so 1e10 becomes "1.0E10".
 */
package com.dorbevel;

public class DoubleProperty extends PropertyValue {
    public double value;

    public Object getValue() {
        return new Double(value);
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
    
    public DoubleProperty( String name, double value ) {
        this.name = name;
        this.value = value;
    }
}
