/*
 * Pairs a name with a byte array; getBytes returns the stored array itself, not a copy.
 */
package com.dorbevel;

public class NamedByteArray {

    private String name;
    private byte[] bytes;

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public NamedByteArray( String name , byte[] bytes ) {
        this.name = name;
        this.bytes = bytes;
    }

}
