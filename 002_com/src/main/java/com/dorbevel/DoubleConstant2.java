/*
 * Constant pool entry holding a double, written as one tag byte followed by the double's IEEE 754
 * bits in eight bytes, most significant first.
 */
package com.dorbevel;

import java.io.IOException;

public class DoubleConstant2
    extends ConstantPoolEntry
{
    public double value;

    public DoubleConstant2(double value)
    {
	this.value=value;
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	// doubleToLongBits collapses every NaN to one canonical bit pattern.
	long l=Double.doubleToLongBits(value);

	codec.write(6);
	codec.write((int)((l>>56)&0xFF));
	codec.write((int)((l>>48)&0xFF));
	codec.write((int)((l>>40)&0xFF));
	codec.write((int)((l>>32)&0xFF));
	codec.write((int)((l>>24)&0xFF));
	codec.write((int)((l>>16)&0xFF));
	codec.write((int)((l>>8)&0xFF));
	codec.write((int)(l&0xFF));
    }
}
