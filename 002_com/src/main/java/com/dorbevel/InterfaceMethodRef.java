/*
 * Constant pool entry that names an interface method by two pool indexes, one for the class and
 * one for its name and type. resolve looks both up in the codec, whose lookups may throw
 * ClassFormatException. writeTo emits a tag byte followed by the two indexes.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;

import java.io.IOException;

public class InterfaceMethodRef
    extends ConstantPoolEntry
{
    public short classIndex;
    public short nameAndTypeIndex;

    public String toString()
    {
        return "interfacemethod "+classIndex+" "+nameAndTypeIndex;
    }

    public InterfaceMethodRef(short classIndex,short nameAndTypeIndex)
    {
	this.classIndex=classIndex;
	this.nameAndTypeIndex=nameAndTypeIndex;
    }

    public void resolve(ClassFileCodec codec)
	throws ClassFormatException
    {
	codec.classNameAt(classIndex);
	codec.nameAndTypeAt(nameAndTypeIndex);
    }

    public void writeTo(ExpandingOutputStream codec)
	throws IOException
    {
	codec.write(11);
	codec.writeShort(classIndex);
	codec.writeShort(nameAndTypeIndex);
    }
}
