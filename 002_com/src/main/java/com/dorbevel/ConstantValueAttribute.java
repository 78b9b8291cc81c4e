/*
 * Serializes an attribute made of a name and one constant. Both the name and the constant are
 * registered in the codec's constant pool, and the attribute body is just the pool index of the
 * constant.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

/** Attribute holding a single constant value, written as a constant pool index. */
public class ConstantValueAttribute
	  implements Attribute
{
	public ByteString name;
	public Object value;

    public ConstantValueAttribute(ByteString name,Object value)
    {
		this.name=name;
		this.value=value;
	}

	public void write(ClassFileCodec codec, ExpandingOutputStream os)
        throws IOException
    {
		os.writeShort(codec.addUtf8(name));

		// A null value writes a zero length and no body. Otherwise the body length is 2, the size
		// of one pool index.
		if(value!=null)
		{
			os.writeInt(2);

			// Booleans and chars have no pool entry of their own, so they are stored as integers
			// (true gives 1, 'A' gives 65). A plain String is first wrapped in a ByteString. Any
			// other type throws IOException after the name and length are already on the stream.
			if(value instanceof Integer)
				os.writeShort(codec.addInteger(((Number)value).intValue()));
			else if(value instanceof ByteString)
				os.writeShort(codec.addStringEntry((ByteString)value));
			else if(value instanceof Boolean)
				os.writeShort(codec.addInteger(((Boolean)value).booleanValue()?1:0));
			else if(value instanceof Float)
				os.writeShort(codec.addFloat(((Float)value).floatValue()));
			else if(value instanceof Long)
				os.writeShort(codec.addLong(((Long)value).longValue()));
			else if(value instanceof Double)
				os.writeShort(codec.addDouble(((Double)value).doubleValue()));
			else if(value instanceof Character)
				os.writeShort(codec.addInteger(((Character)value).charValue()));
			else if(value instanceof String)
				os.writeShort(codec.addStringEntry(new ByteString(value.toString())));
			else
				throw new IOException("Bad constant type: "+value.getClass());
		}
		else
			os.writeInt(0);
	}

	/** @return the name of the attribute */
	public ByteString getAttributeName()
	{
		return name;
	}
}
