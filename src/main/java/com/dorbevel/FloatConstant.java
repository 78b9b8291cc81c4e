/*
 * A float entry of a class-file constant pool, written as tag 4 and then the value through the
 * writer's writeFloat.
 */
package com.dorbevel;

import java.io.IOException;

public class FloatConstant extends ConstantPoolEntry {
    public float value;
    
    public void writeTo( com.dorbevel.ByteWriter writer ) throws IOException {
        // CONSTANT_Float tag
        writer.write( 4 );
        writer.writeFloat( value );
    }
    
    public FloatConstant( float value ) {
      this.value = value;
    }
}
