/*
 * Holds a named byte property and offers it as a Byte object, as decimal text, or as a double with
 * the same value.
 */
package com.dorbevel;

public class ByteProperty extends PropertyValue {
    public byte value;

    public Object getValue() {
        return new Byte(value);
    }

    public String getString()
    {
        return String.valueOf(value);
    }
    
    public double getDouble()
    {
        // Widening is exact, so -5 comes back as -5.0.
        return value;
    }    
    
    public boolean isNull() {
        return true;
    }
    
    public ByteProperty( String name, byte value ) {
        this.name = name;
        this.value = value;
    }
}
