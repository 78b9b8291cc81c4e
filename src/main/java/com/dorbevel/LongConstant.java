/*
 * A long entry of a class-file constant pool; writeTo emits its tag and eight value bytes one at a
 * time, and toString shows the value in decimal.
 */
package com.dorbevel;

import java.io.IOException;

public class LongConstant extends ConstantPoolEntry {
    public long value;
    
    public void writeTo( com.dorbevel.ByteWriter writer ) throws IOException {
        // CONSTANT_Long tag, then the value big-endian
        writer.write( 5 );
        // Each shift brings one byte to the bottom and the mask keeps only that byte: for
        // 0x0102030405060708 the bytes written are 01 through 08.
        writer.write( (int)((value>>56)&0xffl) );
        writer.write( (int)((value>>48)&0xffl) );
        writer.write( (int)((value>>40)&0xffl) );
        writer.write( (int)((value>>32)&0xffl) );
        writer.write( (int)((value>>24)&0xffl) );
        writer.write( (int)((value>>16)&0xffl) );
        writer.write( (int)((value>>8)&0xffl) );
        writer.write( (int)(value&0xffl) );
    }
    
    public String toString() {
        return "long " + value;
    }
    
    public LongConstant( long value ) {
        this.value = value;
    }
}
