/*
 * Constant pool entry holding an int, written as a tag byte followed by the value's four bytes,
 * most significant first. For example, 258 is written as 00 00 01 02.
 */
package com.dorbevel;

import java.io.IOException;

public class IntConstant2
    extends ConstantPoolEntry
{
    public int value;

    public String toString()
    {
        return "int "+value;
    }

    public IntConstant2(int value)
    {
	this.value=value;
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	codec.write(3);
	codec.write((value>>24)&0xFF);
	codec.write((value>>16)&0xFF);
	codec.write((value>>8)&0xFF);
	codec.write(value&0xFF);
    }
}
