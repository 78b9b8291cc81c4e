/*
 * Writes a length-prefixed attribute body in three steps: it reserves placeholder slots, lets a
 * code emitter fill in the body, then seeks back to patch the slots with values known only after
 * emission. A new emitter is made on each write and kept in a public field so callers can read it
 * afterwards. Subclasses supply the body by overriding emitBody, which is empty here. A member
 * table and an optional label-offset table are appended after the body.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public class CodeAttributeWriter extends LengthPrefixedAttribute
{
    public CodeEmitter codeContext;

    public CodeAttributeWriter()
    {
        super(ClassFileWriter.codeName);
    }

    protected void writeBody(ClassFileWriter classfile, ExpandableByteStream output)
        throws IOException, CompilationException
    {
        // These four zero bytes are later overwritten by two shorts: the emitter's stack count and
        // then its locals count.
        int maxStackPos = output.getCount();
        output.writeInt(0);

        int codeLengthPos = output.getCount();
        output.writeInt(0);

        CodeEmitter codeContext = new CodeEmitter(output,classfile);
        this.codeContext = codeContext;

        emitBody(codeContext);

        int endPos = output.getCount();

        // setCount moves the write position back to patch earlier bytes; each patch is followed by
        // a move back to endPos so later writes append after the body.
        output.setCount(maxStackPos);
        output.writeShort(codeContext.getMaxStack());
        output.writeShort(codeContext.getMaxLocals());

        output.setCount(endPos);

        output.setCount(codeLengthPos);
        // The stored length leaves out the four-byte slot itself. With the slot at offset 10 and
        // the body ending at 30, 30 - (10 + 4) = 16 is stored.
        output.writeInt(endPos-(codeLengthPos+4));

        output.setCount(endPos);

        writeExceptionTable(classfile,codeContext.getAttributes(),output);

        int attributeCount = 0;

        // Only one optional attribute can follow, so the count written is 1 when any labels were
        // recorded and 0 otherwise.
        int linecount = codeContext.getLabelCount();
        if(linecount!=0) attributeCount++;

        output.writeShort(attributeCount);

        if (linecount!=0)
        {
            if (linecount!=0)
            {
                output.writeShort(classfile.utf8Index(new ByteString("LineNumberTable")));
                // The declared size is 2 bytes for the entry count plus 4 bytes per entry, so 3
                // labels give 2 + 12 = 14.
                output.writeInt(2+codeContext.getLabelCount()*4);

                int[] linenums = codeContext.getLabelOffsets();

                output.writeShort(linecount);

                for(int i=0;i<linecount;i++)
                    output.writeInt(linenums[i]);
            }
        }
    }

    public static void writeExceptionTable(ClassFileWriter classfile, List methods, ExpandableByteStream output)
        throws IOException
    {
        // Writes the entry count first. Each entry then gets its flags, its name and descriptor
        // indexes, and a class index from classfile.addClass, or 0 when the entry has no data.
        output.writeShort(methods.size());

        for(int i=0;i<methods.size();i++)
        {
            MemberDescriptor m = (MemberDescriptor) methods.get(i);

            output.writeShort(m.getAccessFlags());
            output.writeShort(m.getNameIndex());
            output.writeShort(m.getDescriptorIndex());

            if(m.getData()==null)
                output.writeShort(0);
            else
                output.writeShort(classfile.addClass(m.getData()));
        }
    }

    protected void emitBody(CodeEmitter code)
        throws IOException, CompilationException
    {
    }
}
