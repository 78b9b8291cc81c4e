/*
 * Reads and writes a class file Code attribute. The constructor parses max stack, max locals, the
 * bytecode, the exception table and nested attributes from a stream, resolving each catch type
 * through the codec's constant pool to its class name. write emits the same layout after adding
 * the attribute name to the pool, then back-patches the four-byte length once the body is known,
 * so the ByteWriter must support repositioning. A null exception table or attribute array stands
 * for an empty one and is written as a zero count.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class CodeAttribute implements Emittable {
   protected ByteString    code;
   protected Emittable[]   attributes;
   protected short         maxLocals;
   protected short         maxStack;
   protected SourceRange[] exceptionTable;

   public ByteString getCode() {
      return this.code;
   }

   public SourceRange[] getExceptionEntries() {
      return this.exceptionTable;
   }

   public Emittable[] getChildren() {
      return this.attributes;
   }

   public CodeAttribute(ClassFileCodec codec, DataInputStream in) throws IOException {
      this.maxStack = in.readShort();
      this.maxLocals = in.readShort();
      int codeLength = in.readInt();
      // the class file format limits code_length to fewer than 65536 bytes
      if (codeLength < 0 || codeLength > 65535) {
         throw new IOException("Invalid code length: " + codeLength);
      }
      byte[] bytes = new byte[codeLength];
      in.readFully(bytes);
      this.code = new ByteString(bytes);
      short exceptionCount = in.readShort();
      // A count of zero leaves exceptionTable null rather than an empty array; write turns that
      // null back into a zero count.
      if (exceptionCount > 0) {
         this.exceptionTable = new SourceRange[exceptionCount];

         for(int i = 0; i < this.exceptionTable.length; ++i) {
            short startPc = in.readShort();
            short endPc = in.readShort();
            short handlerPc = in.readShort();
            short catchTypeIndex = in.readShort();
            // a catch type index of 0 means the handler catches everything
            ByteString catchType = catchTypeIndex > 0
                  ? codec.getUtf8(((ClassConstant) codec.getPoolEntry(catchTypeIndex)).nameIndex)
                  : null;
            this.exceptionTable[i] = new SourceRange(startPc, endPc, handlerPc, catchType);
         }
      }

      int attributeCount = in.readShort();
      // Nested attributes follow the same convention: none leaves a null array, and each one is
      // parsed by the codec.
      if(attributeCount > 0) {
         this.attributes = new Emittable[attributeCount];
         for(int i = 0; i < this.attributes.length; ++i) {
            this.attributes[i] = codec.readAttribute(in);
         }
      }
   }

   public void write(ClassFileCodec codec, ByteWriter out) throws IOException, CompilationException {
      out.writeShort(codec.addUtf8(ClassFileCodec.codeAttributeName));
      // the attribute length is patched in once the body has been written
      int lengthPosition = out.getPosition();
      out.writeInt(0);
      out.writeShort(this.maxStack);
      out.writeShort(this.maxLocals);
      out.writeInt(this.code.length);
      out.write(this.code.data, this.code.offset, this.code.length);
      if (this.exceptionTable == null) {
         out.writeShort(0);
      } else {
         CodeAttributeWriter.writeExceptionTable(codec, Arrays.asList(this.exceptionTable), out);
      }

      if (this.attributes == null) {
         out.writeShort(0);
      } else {
         ClassFile.writeAttributes(codec, this.attributes, this.attributes.length, out);
      }
      int endPosition = out.getPosition();
      out.setPosition(lengthPosition);
      // The length excludes the name index and the length field itself; for example,
      // lengthPosition 10 and endPosition 40 give 40 - 14 = 26.
      out.writeInt(endPosition - (lengthPosition + 4));
      // Restoring the end position lets the caller keep appending after this attribute.
      out.setPosition(endPosition);
   }
}
