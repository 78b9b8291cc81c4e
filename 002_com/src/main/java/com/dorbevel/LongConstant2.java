/*
 * Constant pool entry holding a long, written as a tag byte followed by eight bytes, most
 * significant first.
 */
package com.dorbevel;

import java.io.IOException;

public class LongConstant2
    extends ConstantPoolEntry
{
    public long value;

    public String toString()
    {
        return "long "+value;
    }

    public LongConstant2(long value)
    {
	this.value=value;
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	codec.write(5);
	// The shift keeps the sign, but masking with 0xFF leaves one byte each time, so -1 is written
	// as eight FF bytes.
	codec.write((int)((value>>56)&0xFF));
	codec.write((int)((value>>48)&0xFF));
	codec.write((int)((value>>40)&0xFF));
	codec.write((int)((value>>32)&0xFF));
	codec.write((int)((value>>24)&0xFF));
	codec.write((int)((value>>16)&0xFF));
	codec.write((int)((value>>8)&0xFF));
	codec.write((int)(value&0xFF));
    }
}
