/*
 * Base class for class-file attributes that writes the name index, a length, and a body supplied
 * by writeBody. Subclasses override writeBody. The length is patched in after the body is written,
 * so no subclass has to know its size in advance.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class NamedEntry
  implements Attribute
{
  protected ByteString name;

  public NamedEntry(ByteString _name)
  {
    this.name = _name;
  }

  public void write(ClassFileCodec forCodec, ExpandingOutputStream eos)
    throws IOException, CompilationException
  {
    int start;
    int stop;

    eos.writeShort(forCodec.addUtf8(this.name));
    // Placeholder length, overwritten once the size of the body is known.
    eos.writeInt(0);
    start = eos.getPosition();
    this.writeBody(forCodec, eos);
    stop = eos.getPosition();
    // Seeks back to the four placeholder bytes, writes the body size, then returns to the end so
    // later writes append. Example: a body written from position 20 to 30 puts 10 at position 16.
    eos.setPosition(start - 4);
    eos.writeInt(stop - start);
    eos.setPosition(stop);
  }

  /**
   * The default body is empty, which gives a length of 0.
   */
  protected void writeBody(ClassFileCodec codec, ExpandingOutputStream eos)
    throws IOException, CompilationException
  {
  }

  public ByteString getAttributeName()
  {
    return this.name;
  }
}
