/*
 * Holds a named float property; getDouble widens it, so 0.1f comes back as about 0.10000000149
 * rather than exactly 0.1.
 */
package com.dorbevel;

public class FloatProperty extends PropertyValue {
    public float value;

    public Object getValue() {
        return new Float(value);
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
    
    public FloatProperty( String name, float value ) {
        this.name = name;
        this.value = value;
    }
}
