/*
 * Holds a named copy of part of a byte array; getString and getDouble always throw
 * MessageFormatException, because raw bytes have neither conversion.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class BytesProperty extends PropertyValue {
    public byte[] value;

    public Object getValue() {
        return value;
    }

    public String getString() throws MessageFormatException
    {
        throw new MessageFormatException("Invalid type convertion");
    }
    
    public double getDouble() throws MessageFormatException
    {
        throw new MessageFormatException("Invalid type convertion");
    }    
        
    public BytesProperty ( String name , byte[] bytes , int offset , int length ) {
        if ( offset<0 || offset > length || offset >= bytes.length ) {
            throw new IllegalArgumentException();
        }
        
        this.name = name;
        // The length argument works as an end position: offset 2 with length 5 copies bytes 2 to
        // 4, three bytes in all.
        this.value = new byte[ length - offset ];
        
        System.arraycopy( bytes, offset, value, 0, length - offset );
    }
}
