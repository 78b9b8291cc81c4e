/*
 * Constant pool entry for a string literal that stores only the pool index of its text. resolve
 * checks that index through the codec's utf8At, and writeTo emits a tag byte followed by the
 * two-byte index.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;

import java.io.IOException;

public class StringConstant
    extends ConstantPoolEntry
{
    public short stringIndex;

    public String toString()
    {
        return "string "+stringIndex;
    }

    public StringConstant(short stringIndex)
    {
	this.stringIndex=stringIndex;
    }

    public void resolve(ClassFileCodec codec)
	throws ClassFormatException
    {
	codec.utf8At(stringIndex);
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	codec.write(8);
	codec.writeShort(stringIndex);
    }

}
