/*
 * Constant pool entry holding a float, written as a tag byte followed by the four bytes from
 * writeFloat.
 */
package com.dorbevel;

import java.io.IOException;

public class FloatConstant2
    extends ConstantPoolEntry
{
    public float value;

    public FloatConstant2(float value)
    {
	this.value=value;
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	codec.write(4);
	codec.writeFloat(value);
    }
}
