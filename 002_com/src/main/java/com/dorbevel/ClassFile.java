package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

/**
 * In-memory model of a class file. Each array starts with 4 slots and doubles when full, and only
 * its first count entries are valid.
 */
public class ClassFile {
    /**
     * The number of "fields" elements used
     */
    public int fieldCount;

    /**
     * The fields of the class. If non-null, at least the first
     * "fieldCount" elements are being used. The rest are undefined.
     */
    public FieldInfo[] fields;

    /**
     * Shared default for superName, in slash-separated internal form.
     */
    private static final ByteString objectClassName = new ByteString("java/lang/Object");

    /**
     * The name of this class
     */
    public ByteString name;

    /**
     * The name of the parent of this class. The default is java.lang.Object
     */
    public ByteString superName = objectClassName;

    /**
     * The access flags of this class. Default is ACC_PUBLIC | ACC_SUPER
     */
    public short accessFlags = 33;

    /**
     * The number of "methods" elements used
     */
    public int methodCount;

    /**
     * The interfaces implemented by this class. If non-null, at least
     * the first "interfaceCount" elements are being used. The rest are
     * undefined.
     */
    public ByteString[] interfaces;

    /**
     * The number of "interfaces" elements used
     */
    public int interfaceCount;

    /**
     * The methods of this class. If non-null, at least the first
     * "methodCount" elements are being used. The rest are undefined.
     */
    public MethodInfo[] methods;

    /**
     * The number of "attributes" elements used
     */
    public int attributeCount;

    /**
     * The attributes of this class. If non-null, a least the
     * first "attributeCount" elements are being used. The rest
     * are undefined.
     */
    public Attribute[] attributes;

    /**
     * If this class has a source file defined, this points
     * to it.
     */
    public ByteString sourceFile;

    /**
     * The major version of the Java byte code represented
     * by this class.
     */
    public short majorVersion;

    /**
     * The first call allocates 4 slots. When the array is full its capacity doubles (4, 8, 16),
     * and only the used entries are copied.
     */
    public void addField(FieldInfo fi) {
        if( fields == null ) {
            fields = new FieldInfo[4];
        }

        if( fieldCount >= fields.length ) {
            FieldInfo[] fi2 = new FieldInfo[fields.length * 2];
            System.arraycopy(fields, 0, fi2, 0, fieldCount);

            fields = fi2;
        }

        fields[fieldCount++] = fi;
    }

    public void addMethod(MethodInfo mi) {
        if( methods == null ) {
            methods = new MethodInfo[4];
        }

        if( methodCount >= methods.length ) {
            MethodInfo[] mi2 = new MethodInfo[methods.length * 2];
            System.arraycopy(methods, 0, mi2, 0, methodCount);

            methods = mi2;
        }

        methods[methodCount++] = mi;
    }

    /**
     * Converts the internal form to dotted form, e.g. "java/lang/Object" becomes
     * "java.lang.Object". A null name gives "null".
     */
    public String toString() {
        return String.valueOf(name).replace('/', '.');
    }

    public ClassFile() {}

    /**
     * Construct an empty class file representing a real class.
     *
     * @param name the real name of this class
     * @param superName the real name of this class' superclass
     */
    public ClassFile(ByteString name, ByteString superName) {
        // No arrays are allocated here. accessFlags keeps its default of 33.
        this.name = name;
        this.superName = superName;
    }

    public ByteString serialize(ClassFileCodec target) throws CompilationException {
        return serialize(target, true);
    }

    /**
     * With init true the codec is rebuilt from this class. With false it keeps its current state
     * and only rehashes its UTF-8 entries.
     */
    public ByteString serialize(ClassFileCodec target, boolean init) throws CompilationException {
        try {
            ExpandingOutputStream out = new ExpandingOutputStream();

            if (init)
                target.reset(this);
            else
                target.rehashUtf8Entries();

            target.writeClass(out);

            return out.toByteString();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, and only its message is kept.
            throw new RuntimeException("IOException: " + e.getMessage());
        }
    }

    public void addAttribute(Attribute attr) {
        if( attributes == null ) {
            attributes = new Attribute[4];
        }

        if( attributeCount >= attributes.length ) {
            Attribute[] attr2 = new Attribute[attributes.length * 2];
            System.arraycopy(attributes, 0, attr2, 0, attributes.length);
            attributes = attr2;
        }

        attributes[attributeCount++] = attr;
    }

    public void addInterface(ByteString ifc) {
        if (interfaces == null) {
            interfaces = new ByteString[4];
        }

        if( interfaceCount >= interfaces.length ) {
            ByteString[] ifc2 = new ByteString[interfaces.length * 2];
            System.arraycopy(interfaces, 0, ifc2, 0, interfaceCount);

            interfaces = ifc2;
        }

        interfaces[interfaceCount++] = ifc;
    }

    public ByteString getName() {
        return name;
    }

    /**
     * The count is written as a 16-bit value ahead of the entries. alist must hold at least
     * attrCount entries.
     */
    public static void writeAttributes(ClassFileCodec target, Attribute[] alist, int attrCount, ExpandingOutputStream out)
            throws IOException, CompilationException {
        out.writeShort(attrCount);

        for (int i = 0; i < attrCount; i++)
            alist[i].write(target, out);
    }

    /**
     * Resets the fields that are set to null, 0, ... when first
     * instantiated. To be called only on the beginning of sessions
     * in which this object is going to be reused.
     *
     * @param name the name of this class
     * @param superName the name of this class' superclass
     *
     * @see #ClassFile(ByteString, ByteString )
     */
    public void reset(ByteString name, ByteString superName) {
        // The counts are zeroed but the arrays are kept. Old entries beyond each count stay in
        // place until later adds overwrite them. majorVersion is not reset.
        this.name = name;
        this.superName = superName;

        // 33 is 0x20 | 0x01, the same value as the field default.
        accessFlags = 33;

        fieldCount = 0;
        methodCount = 0;
        attributeCount = 0;
        interfaceCount = 0;

        sourceFile = null;
    }
}
