/*
 * Constant-pool entry that holds two short indexes, one for a class and one for a name-and-type
 * entry.
 */
package com.dorbevel;

import java.io.IOException;

public class InterfaceMethodConstant extends ConstantPoolEntry
{
    public short classIndex;
    public short nameAndTypeIndex;

    public InterfaceMethodConstant(short classIndex, short nameAndTypeIndex)
    {
        this.classIndex = classIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    public void write(ExpandableByteStream output)
        throws IOException
    {
        // The entry is serialized as one tag byte followed by the class index and then the
        // name-and-type index, each two bytes: five bytes in all.
        output.write(11);
        output.writeShort(classIndex);
        output.writeShort(nameAndTypeIndex);
    }

    public String toString()
    {
        return "interfacemethod " + classIndex + " " + nameAndTypeIndex;
    }
}
