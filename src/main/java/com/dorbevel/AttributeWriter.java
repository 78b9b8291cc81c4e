/*
 * Writes one class-file attribute: the name's constant-pool index from codec.addUtf8, a four-byte
 * length, then a body that subclasses supply through writeAttributeBody. The length is patched in
 * after the body is written, so the writer must allow seeking back.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class AttributeWriter
    implements Emittable
{
  protected ByteString name;

  public AttributeWriter (final ByteString name) {
    this.name = name;
  }

  public void write (final ClassFileCodec codec,
                       final ByteWriter writer)
      throws IOException, CompilationException {
    writer.writeShort (codec.addUtf8 (name));
    final int lengthPos = writer.getPosition ();
    writer.writeInt (0); // length
    writeAttributeBody (codec, writer);
    final int returnPos = writer.getPosition ();
    writer.setPosition (lengthPos);
    // The length leaves out the four length bytes themselves: with lengthPos 10 and a 6-byte body,
    // returnPos is 20 and the value is 20 - 14 = 6.
    writer.writeInt (returnPos - (lengthPos + 4));
    writer.setPosition (returnPos);
  }

  /**
   * Empty hook, so a plain AttributeWriter emits a zero-length body.
   */
  protected void writeAttributeBody (final ClassFileCodec codec,
                                    final ByteWriter writer)
      throws IOException, CompilationException {
  }
}
