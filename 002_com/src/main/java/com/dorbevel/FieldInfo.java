/*
 * In-memory form of one class-file field: access flags, name, descriptor, a list of attributes,
 * and a constant value read back from a ConstantValue attribute. write emits the field record: it
 * registers the name and descriptor through the codec's addUtf8 and lets each attribute write
 * itself. readAttributes is the reading counterpart for attributes only, and it needs the codec's
 * constant pool loaded first, because it resolves names and constants by index. describe renders
 * the flags, type and name as readable text.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ObjectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class FieldInfo {
    public int accessFlags;
    public ByteString name, descriptor;

    public short reserved;
    public Attribute[] attributes;

    public Object constantValue;

    public FieldInfo(ByteString name, ByteString descriptor, int access) {
        this.accessFlags = access;
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * The array grows by exactly one slot per call, so adding n attributes copies on the order of
     * n² elements; attributes are written in the order they were added.
     */
    public void addAttribute(Attribute attr) {
        if( attributes == null ) {
            attributes = new Attribute[1];
        } else {
            Attribute[] attr2 = new Attribute[attributes.length + 1];
            System.arraycopy(attributes, 0, attr2, 0, attributes.length);

            attributes = attr2;
        }

        attributes[attributes.length - 1] = attr;
    }

    /**
     * Maps the pool entry at index to a boxed Java value according to the entry kind; a string
     * constant yields the UTF-8 text at its stringIndex, and any other kind of entry raises a
     * ClassFormatError.
     */
    public static Object readConstantValue(ClassFileCodec target, int index) {
        ConstantPoolEntry cpe = target.poolEntryAt(index);

        if (cpe instanceof IntConstant2) {
            return ObjectUtils.toInteger(((IntConstant2)cpe).value);
        } else if (cpe instanceof FloatConstant2) {
            return new Float(((FloatConstant2)cpe).value);
        } else if (cpe instanceof LongConstant2) {
            return new Long(((LongConstant2)cpe).value);
        } else if (cpe instanceof DoubleConstant2) {
            return new Double(((DoubleConstant2)cpe).value);
        } else if (cpe instanceof StringConstant) {
            return target.utf8At(((StringConstant)cpe).stringIndex);
        }

        throw new ClassFormatError("Expected constant pool entry at " + index + " (not " + cpe + ")");
    }

    public static final ByteString constantValueAttrName = new ByteString("ConstantValue");

    public void write(ClassFileCodec target, ExpandingOutputStream out) throws IOException, CompilationException {
        out.writeShort(accessFlags);
        out.writeShort(target.addUtf8(name));
        out.writeShort(target.addUtf8(descriptor));
        // A null attribute array is written as a count of zero, followed by no attribute bodies.
        out.writeShort(attributes == null ? 0 : (int)((short)attributes.length));

        if( attributes != null ) {
            for( int i=0; i<attributes.length; i++ ) {
                attributes[i].write(target, out);
            }
        }
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();

        int accessFlags = this.accessFlags;
        if (Modifier.isPublic(accessFlags)) {
            sb.append("public ");
        }
        if (Modifier.isPrivate(accessFlags)) {
            sb.append("private ");
        }
        if (Modifier.isProtected(accessFlags)) {
            sb.append("protected ");
        }
        if (Modifier.isAbstract(accessFlags)) {
            sb.append("abstract ");
        }
        if (Modifier.isSynchronized(accessFlags)) {
            sb.append("synchronized ");
        }
        if (Modifier.isStatic(accessFlags)) {
            sb.append("static ");
        }
        if (Modifier.isFinal(accessFlags)) {
            sb.append("final ");
        }
        if (Modifier.isNative(accessFlags)) {
            sb.append("native ");
        }

        // The field descriptor is passed through the same helper that produces method parameter
        // lists, which gives the type text.
        sb.append(TypeHelper.descriptorsToParamList(descriptor.toString()));
        sb.append(" ");
        sb.append(name.toString());

        return sb.toString();
    }

    public void readAttributes(DataInputStream din, ClassFileCodec target) throws IOException {
        int count = din.readUnsignedShort();

        try {
            for (int i = 0; i < count; i++) {
                ByteString attrName = target.utf8At(din.readUnsignedShort());
                int attrLength = din.readInt();

                if (attrName.equals(constantValueAttrName)) {
                    // The ConstantValue body is read as its two-byte pool index alone; attrLength
                    // is not used on this path.
                    constantValue = readConstantValue(target, din.readUnsignedShort());
                }
                else {
                    // Unknown attributes are skipped by reading and discarding attrLength bytes,
                    // which keeps the stream aligned on the next attribute header.
                    din.readFully(new byte[attrLength]);
                }
            }
        } catch (Throwable e) {
            // Any error is printed and rethrown, since the remaining attributes are not read, leaving
            // the stream partway through an attribute.
            e.printStackTrace();
            throw new IOException("Cannot read field attributes", e);
        }
    }
}
