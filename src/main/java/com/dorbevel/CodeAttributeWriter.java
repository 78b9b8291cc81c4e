/*
 * Writes the body of a Code attribute. It reserves header slots, hands a BytecodeEmitter over the
 * same writer to the writeCodeBody hook, and then patches the max stack, max locals and code
 * length. It writes the exception table from the emitter's handlers, then an attribute count and
 * an optional LineNumberTable. The emitter is kept in codeWriter so callers can read it after
 * writing.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public class CodeAttributeWriter
    extends AttributeWriter
{
  public BytecodeEmitter codeWriter;

  public CodeAttributeWriter () {
    super (ClassFileCodec.codeAttributeName);
  }

  protected void writeAttributeBody (final ClassFileCodec codec,
                                     final ByteWriter writer)
      throws IOException, CompilationException {
    // These four placeholder bytes later hold two shorts, max stack then max locals, which are
    // known only once the body has been emitted.
    final int maxStackPos = writer.getPosition ();
    writer.writeInt (0); // stack
    final int bytecodeLengthPos = writer.getPosition ();
    writer.writeInt (0); // bytecode
    final BytecodeEmitter bytecodeWriter = new BytecodeEmitter (writer, codec);
    this.codeWriter = bytecodeWriter;
    writeCodeBody (bytecodeWriter);
    final int returnPos = writer.getPosition ();
    writer.setPosition (maxStackPos);
    writer.writeShort (bytecodeWriter.getMaxStack ());
    writer.writeShort (bytecodeWriter.getMaxLocals ());
    writer.setPosition (returnPos);
    writer.setPosition (bytecodeLengthPos);
    // Code length counts only the bytecode: with bytecodeLengthPos 20 and code ending at 45, the
    // value is 45 - 24 = 21.
    writer.writeInt (returnPos - (bytecodeLengthPos + 4));
    writer.setPosition (returnPos);
    writeExceptionTable (codec, bytecodeWriter.getHandlers (), writer);
    int attributesCount = 0;

    // A nonzero count adds exactly one nested attribute, LineNumberTable; zero writes an attribute
    // count of 0 and nothing after it.
    final int lineCount = bytecodeWriter.getCodeFlags ();
    if (lineCount != 0) {
      attributesCount++;
    }

    writer.writeShort (attributesCount);

    if (lineCount != 0) {
      if (lineCount != 0) {
        writer.writeShort (codec.addUtf8 (new ByteString ("LineNumberTable")));
        // The length is 2 for the entry count plus 4 per entry, so 3 entries give 14. Each entry
        // is one int from getLabelOffsets, so that array needs at least lineCount values.
        writer.writeInt (2 + bytecodeWriter.getCodeFlags () * 4);
        final int[] lineNumbers = bytecodeWriter.getLabelOffsets ();
        writer.writeShort (lineCount);
        for (int i = 0; i < lineCount; i++) {
          writer.writeInt (lineNumbers [i]);
        }
      }
    }
  }

  /**
   * Writes the entry count, then four shorts per SourceRange: start, end, getLine and the catch
   * class index.
   */
  public static void writeExceptionTable (final ClassFileCodec codec, final List ranges, final ByteWriter writer)
      throws IOException {
    writer.writeShort (ranges.size ());
    for (int i = 0; i < ranges.size (); i++) {
      final SourceRange range = (SourceRange) ranges.get (i);
      writer.writeShort (range.getStart ());
      writer.writeShort (range.getEnd ());
      writer.writeShort (range.getLine ());
      // A catch type of 0 matches any exception in the class-file format.
      if (range.getText () == null) {
        writer.writeShort (0);
      }
      else {
        writer.writeShort (codec.addClass (range.getText ()));
      }
    }
  }

  /**
   * Subclass hook that emits the instructions; the default emits none, which gives a zero-length
   * code array.
   */
  protected void writeCodeBody (final BytecodeEmitter codeWriter) throws IOException, CompilationException {
  }
}
