/*
 * Holds a named long property; getDouble rounds values beyond 2^53, so 2^53 + 1 comes back as
 * 2^53.
 */
package com.dorbevel;

public class LongProperty extends PropertyValue {
    public long value;

    public Object getValue() {
        return new Long(value);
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
    
    public LongProperty( String name, long value ) {
        this.name = name;
        this.value = value;
    }
}
