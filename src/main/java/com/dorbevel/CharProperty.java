/*
 * Holds a named char property; getDouble gives its numeric code, so 'A' becomes 65.0, and
 * getString gives one-character text.
 */
package com.dorbevel;

public class CharProperty extends PropertyValue {
    public char value;

    public Object getValue() {
        return new Character(value);
    }

    public String getString()
    {
        return String.valueOf(value);
    }
    
    public double getDouble()
    {
        return value;
    }    
    
    public CharProperty( String name , char value ) {
        this.name = name;
        this.value = value;
    }
}
