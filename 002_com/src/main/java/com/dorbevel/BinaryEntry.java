/*
 * Class-file attribute whose body is kept as a finished byte array and written out unchanged.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class BinaryEntry
  implements Attribute
{
  private ByteString name;
  private byte[] data;

  public BinaryEntry(ByteString _name, byte[] _data)
  {
    this.name = _name;
    this.data = _data;
  }

  public void write(ClassFileCodec forCodec, ExpandingOutputStream eos)
    throws IOException, CompilationException
  {
    // Writes a two-byte constant-pool index for the name from addUtf8, a four-byte length taken
    // from data.length, then the raw bytes, so data must hold exactly the body.
    eos.writeShort(forCodec.addUtf8(this.name));
    eos.writeInt(this.data.length);
    eos.write(this.data);
  }

  public ByteString getAttributeName()
  {
    return this.name;
  }
}
