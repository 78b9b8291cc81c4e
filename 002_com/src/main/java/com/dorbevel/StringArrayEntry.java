/*
 * Class-file exceptions attribute holding class names. The constructor reads the names from a
 * class-file stream, and the static writeStrings writes a whole attribute for a given name array.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

public class StringArrayEntry
	extends
		NamedEntry
{
	private ByteString[] strings;
	
	public StringArrayEntry(
			ClassFileCodec forCodec,
			DataInputStream dataInputStream)
		throws
			IOException
	{
		super(MethodInfo.exceptionsAttrName);
		strings = new ByteString[dataInputStream.readShort()];
		for(int loop = 0; loop < strings.length; loop++)
			strings[loop] = forCodec.classNameAt(dataInputStream.readShort());
	}

	public ByteString[] getStrings()
	{
		return strings;
	}

	/**
	 * Writes the complete attribute itself, name and length included, rather than through
	 * NamedEntry.write.
	 */
	public static void writeStrings(
			ClassFileCodec codec,
			ExpandingOutputStream eos,
			ByteString[] strings)
		throws
			IOException
	{
		eos.writeShort(codec.addUtf8(MethodInfo.exceptionsAttrName));
		// The length is 2 bytes for the count plus 2 per class index; three names give 8.
		eos.writeInt(2 + (strings.length * 2));
		eos.writeShort(strings.length);
		for(int loop = 0; loop < strings.length; loop++)
			eos.writeShort(codec.addClassEntry(strings[loop]));
	}
}
