package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a line number table from a class file stream and writes it back unchanged. Each
 * start_pc/line_number pair is kept as one int, so neither direction needs to unpack it.
 */
public class LineNumberTableAttribute
  implements Attribute
{
  /* table entries, each start_pc and line_number packed into one int */
  int[] entries;

  int entryCount;

  public LineNumberTableAttribute(DataInputStream stream)
    throws IOException
  {
    entryCount=stream.readShort();
    entries=new int[entryCount];

    for(int i=0;i<entryCount;i++)
      entries[i]=stream.readInt();
  }

  public void write(ClassFileCodec codec,
		    ExpandingOutputStream os)
    throws IOException
  {
    os.writeShort(codec.addUtf8(getAttributeName()));
    // The length covers the two-byte entry count plus four bytes per entry, so 3 entries give 14.
    os.writeInt(2+entryCount*4);
    os.writeShort(entryCount);

    for(int i=0;i<entryCount;i++)
      os.writeInt(entries[i]);
  }

  public ByteString getAttributeName()
  {
    return new ByteString("LineNumberTable");
  }
}
