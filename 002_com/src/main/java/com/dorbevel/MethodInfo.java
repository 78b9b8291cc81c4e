/*
 * In-memory form of one class-file method: name, descriptor, access flags, a list of attributes
 * and an optional list of names of thrown exception classes. write emits the method record: it
 * registers the name and descriptor as UTF-8 pool entries, writes the regular attributes, then
 * writes the exceptions as one trailing extra attribute. getCode finds the first attribute that is
 * a SerializedNode. describe turns the flags and descriptor into a Java-like signature for
 * display.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class MethodInfo {
    public short reserved;

    /**
     * Attributes.
     */
    public Attribute[] attributes;

    /**
     * An array of exceptions names.
     */
    public ByteString[] exceptions;

    /**
     * Name of the exceptions attribute.
     */
    static final ByteString exceptionsAttrName = new ByteString("Exceptions");

    /**
     * Name and descriptor of this method.
     */
    public ByteString name, descriptor;

    /**
     * Access flags
     */
    protected int accessFlags;

    /**
     * Scans the attributes in order and returns the first SerializedNode; returns null when there
     * is none or the array is null.
     */
    public SerializedNode getCode() {
        if( attributes != null ) {
            for( int i=0; i<attributes.length; i++ ) {
                Attribute a = attributes[i];

                if( a instanceof SerializedNode ) {
                    return (SerializedNode)a;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public String toString() {
        return new StringBuffer().append(name.toString()).append(descriptor).toString();
    }

    public MethodInfo(ByteString name, ByteString descriptor, int access) {
        this.name = name;
        this.descriptor = descriptor;
        this.accessFlags = access;
    }

    /**
     * Appends by copying into an array one slot longer each time; attributes are written in the
     * order they were added.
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

    public void write(ClassFileCodec target, ExpandingOutputStream out) throws IOException, CompilationException {
        out.writeShort(accessFlags);
        out.writeShort(target.addUtf8(name));
        out.writeShort(target.addUtf8(descriptor));

        out.getPosition();

        // the exceptions are written as one extra attribute
        int attrCount = attributes == null ? 0 : (int)((short)attributes.length);
        // Example: two attributes plus a non-null exceptions array give a count of 3, which
        // matches the three attribute bodies written below.
        if (exceptions != null) {
            attrCount++;
        }
        out.writeShort(attrCount);

        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                attributes[i].write(target, out);
            }
        }

        if (exceptions != null) {
            StringArrayEntry.writeStrings(target, out, exceptions);
        }
    }

    public String describe() {
        // Names whose first two characters are '<' followed by 'c' or 'C', such as <clinit>, are
        // shown only as a fixed label.
        if (name.charAt(0) == '<' && (name.charAt(1) == 'c' || name.charAt(1) == 'C')) {
            return "Static initializer";
        } else {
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

            // Names starting with '<' (constructors) get neither a return type nor a name. For
            // (ILjava/lang/String;)V, the return part is the text after the last ')', which is V.
            if (name.charAt(0) != '<') {
                sb.append(TypeHelper.descriptorsToParamList(descriptor.substring(descriptor.lastIndexOf(')') + 1).toString()));
            }

            sb.append(" ");

            if (name.charAt(0) != '<')
                sb.append(name.toString());

            sb.append("(");
            // For (ILjava/lang/String;)V, the text between the opening '(' and the last ')' is
            // ILjava/lang/String;.
            sb.append(TypeHelper.descriptorsToParamList(descriptor.substring(1, descriptor.lastIndexOf(')')).toString()));
            sb.append(")");

            if (exceptions != null && exceptions.length > 0) {
                sb.append(" throws ");

                for(int i=0; i<exceptions.length; i++) {
                    if (i > 0)
                        sb.append(", ");

                    // Internal names use slashes and are shown with dots, so java/io/IOException
                    // appears as java.io.IOException.
                    sb.append(exceptions[i].toString().replace('/','.'));
                }
            }

            return sb.toString();
        }
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    /**
     * The short is sign-extended when it is stored in the int field.
     */
    public void setAccessFlags(short s) {
        this.accessFlags = s;
    }
}
