/*
 * A class entry of a class-file constant pool, written as its tag and then the two-byte index of
 * the name entry.
 */
package com.dorbevel;

import java.io.IOException;

public class ClassConstant extends ConstantPoolEntry {
    public short nameIndex;
    
    public void writeTo( com.dorbevel.ByteWriter writer ) throws IOException {
        // CONSTANT_Class tag
        writer.write( 7 );
        writer.writeShort( nameIndex );
    }
    
    public String toString() {
        // Shows only the name index, for example "class 12".
        return "class " + nameIndex;
    }

    public ClassConstant( short nameIndex ) {
        this.nameIndex = nameIndex;
    }
}
