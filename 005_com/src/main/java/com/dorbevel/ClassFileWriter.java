package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

/**
 * Writes a ClassFile in class file format and builds its constant pool along the way. An instance
 * can be reused for another class after reset.
 */
public class ClassFileWriter {

    static final ByteString codeName = new ByteString("Code");
    static final ByteString lineNumberTableName = new ByteString("LineNumberTable");

    public ClassFile classInfo;
    /**
     *  Constant pool of this class. Don't modify this array directly,
     * but use the addEntry method.
     */
    private ConstantPoolEntry[] entries = new ConstantPoolEntry[10];
    /**
     * entries[0..entryCount) is the pool, and entries[i] has index i + 1.
     */
    private int entryCount;

    short thisClassIndex;
    short superClassIndex;

    // Note that this is a hashtable matching buckets with
    //  linked lists sorted by hash (instead of a hashtable with linear probing,
    // which is a more common implementation).
    private ConstantUtf8[] utf8HashBuckets = new ConstantUtf8[32];

    /**
     *  Array to store reused ConstantNameAndType entries.
     */
    private ConstantNameAndType[] nameAndTypes = new ConstantNameAndType[10];
    private int nameAndTypeCount;

    /**
     *  Array to store reused ConstantFieldref entries.
     */
    private ConstantFieldref[] fieldRefs = new ConstantFieldref[10];
    private int fieldRefCount;

    /**
     *  Array to store reused InterfaceMethodref entries.
     */
    private ConstantMethodref[] interfaceMethodRefs = new ConstantMethodref[10];
    private int interfaceMethodRefCount;

    /**
     *  Array where we can pick up ConstantUtf8 entries for reuse.
     */
    private ConstantUtf8[] utf8Pool = new ConstantUtf8[10];
    private int utf8PoolUsed;
    /**
     * utf8Pool[0..utf8PoolSize) holds allocated objects kept across reset; the first utf8PoolUsed
     * of them are in use by the current class.
     */
    private int utf8PoolSize;

    /**
     *  Array where we can pick up ConstantNameAndType entries for reuse.
     */
    private ConstantNameAndType[] nameAndTypePool = new ConstantNameAndType[10];
    private int nameAndTypePoolUsed;
    private int nameAndTypePoolSize;

    /**
     *  Array where we can pick up ConstantFieldRef entries for reuse.
     */
    private ConstantFieldref[] fieldRefPool = new ConstantFieldref[10];
    private int fieldRefPoolUsed;
    private int fieldRefPoolSize;

    /**
     *  Array where we can pick up ConstantInterfaceMethodref entries for reuse.
     */
    private ConstantMethodref[] interfaceMethodRefPool = new ConstantMethodref[10];
    private int interfaceMethodRefPoolUsed;
    private int interfaceMethodRefPoolSize;

    /**
     *  This method is invoked when we start using an instance
     *  for compiling something new.
     */
    public void reset(ClassFile classFile) {
        classInfo = classFile;
        // Only the counters are reset. Pooled objects and array capacities are kept, so the same
        // objects are handed out again for the next class.
        utf8PoolUsed = 0;
        nameAndTypePoolUsed = 0;
        fieldRefPoolUsed = 0;
        interfaceMethodRefPoolUsed = 0;
        interfaceMethodRefCount = 0;
        fieldRefCount = 0;
        entryCount = 0;
        thisClassIndex = 0;
        superClassIndex = 0;
        // The buckets must be emptied, otherwise a lookup could return a UTF-8 entry from the
        // previous class.
        for (int i = 0; i < utf8HashBuckets.length; i++) {
            utf8HashBuckets[i] = null;
        }
        nameAndTypeCount = 0;
    }

    public ClassFile getClassInfo() {
        return classInfo;
    }

    public void writeTo(ExpandableByteStream b) throws IOException, CompilationException {
        // These two class entries are added when writing starts, after any entries created before
        // writeTo was called.
        thisClassIndex = addClass(classInfo.className);
        superClassIndex = addClass(classInfo.superClassName);

        //  Magic
        b.writeInt((int) 0xCAFEBABE);
        //  Minor and major version
        b.writeShort(3);
        b.writeShort(45);

        // The constant pool is written before the rest of the class, but writing fields, methods
        // and attributes still adds entries to it. So the body goes into this separate buffer
        // first and is appended only after the pool is complete. Writing it straight to b would
        // leave the pool without those entries.
        ExpandableByteStream b2 = new ExpandableByteStream();

        //  Write access flags
        b2.writeShort(classInfo.accessFlags);
        b.getCount();
        //  Resolve the interface class entries
        short[] interfaces = new short[classInfo.interfaceCount];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = addClass(classInfo.interfaces[i]);
        }
        b2.writeShort(thisClassIndex);
        b2.writeShort(superClassIndex);

        b2.writeShort((short) interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            b2.writeShort(interfaces[i]);
        }

        //  Write the fields
        writeFields(b2);

        //  Write the methods
        writeMethods(b2);

        //  Write attribute count
        int attributeCount;
        if (classInfo.attributes == null) {
            attributeCount = 0;
        } else {
            attributeCount = (short) classInfo.attributeCount;
        }
        if (classInfo.sourceFileName != null) {
            attributeCount++;
        }
        b2.writeShort(attributeCount);

        //  Write out an attribute for the source file
        if (classInfo.sourceFileName != null) {
            b2.writeShort(utf8Index(new ByteString("SourceFile")));
            //  Length of source file name index
            b2.writeInt(2);
            b2.writeShort(utf8Index(classInfo.sourceFileName));
        }

        //  Write the attributes
        if (classInfo.attributes != null) {
            for (int i = 0; i < classInfo.attributeCount; i++) {
                classInfo.attributes[i].write(this, b2);
            }
        }
        b.getCount();
        // The count is one more than the number of entries because index 0 is never used. The
        // entry at entries[i] has index i + 1, so 5 entries are written with a count of 6.
        b.writeShort(entryCount + 1);
        for (int i = 0; i < entryCount; i++) {
            ConstantPoolEntry entry = entries[i];
            entry.write(b);
            // After a LongEntry or an EmptyConstant, the following slot of entries is skipped and
            // not written.
            if (entry instanceof EmptyConstant || entry instanceof LongEntry) {
                i++;
            }
        }
        ByteString b4 = b2.toByteString();
        b.write(b4.data, b4.offset, b4.length);
    }

    /**
     * The passed in name is the name of a class or array type.
     * This method returns the index of the constant entry that matches the name
     *
     * @param className  the name of a class or array type
     * @return      the constant pool index of the class entry
     */
    public short addClass(ByteString className) {
        // Names ending in ']' are rejected before anything is added to the pool.
        if (className.charAt(className.getLength() - 1) == ']') {
            throw new IllegalArgumentException("Invalid classname: '" + className + "'");
        }

        ConstantUtf8 position = findOrAddUtf8(className);
        // secondSlot caches the index of the ClassConstant for this name. 0 means there is none
        // yet, since indices start at 1.
        if (position.secondSlot > 0)
            return position.secondSlot;

        //  The class was not in the constant pool, so we
        //  have to add it to the constant pool
        ClassConstant classEntry = new ClassConstant(position.tag);
        addEntry(classEntry);
        position.secondSlot = classEntry.tag;

        return classEntry.tag;
    }

    //---------------------------------------------------------------------
    // Methods for adding entries to the constant pool
    //---------------------------------------------------------------------

    //  Returns the constant pool index of the UTF-8 entry for the given bytes
    public short utf8Index(ByteString b) {
        ConstantUtf8 entry = findOrAddUtf8(b);
        return entry.tag;
    }

    //  Looks up the UTF-8 entry in the hash buckets, or takes one from
    //  the reuse pool, adds it and links it into its sorted bucket list.
    private ConstantUtf8 findOrAddUtf8(ByteString bytes) {
        int hash = bytes.hashCode();
        // There are 32 buckets, chosen by the low five bits of the hash; for example, hash 0x47
        // goes to bucket 7. The mask must match the array length, both here and in
        // rebuildHashBuckets.
        int bucketIndex = hash & 0x1f;
        ConstantUtf8 position = utf8HashBuckets[bucketIndex];
        ConstantUtf8 previousPosition = null;
        // Each bucket list is sorted by ascending hash. Smaller hashes are skipped, a larger one
        // ends the search, and within a run of equal hashes the bytes are compared.
        // previousPosition ends on the last node whose hash is not greater, so inserting after it
        // keeps the order.
        while (position != null) {
            if (position.hash < hash) {
                previousPosition = position;
                position = position.nextInBucket;
                continue;
            }
            if (position.hash != hash) {
                break;
            }
            do {
                previousPosition = position;
                if (position.bytes == bytes || position.bytes.equals(bytes)) {
                    return position;
                }
                position = position.nextInBucket;
            } while (position != null && position.hash == hash);
        }

        ConstantUtf8 entry;

        // Objects below utf8PoolUsed are already taken for this class. Those between utf8PoolUsed
        // and utf8PoolSize survive from earlier uses and are handed out again before any new one
        // is allocated. The array doubles when full.
        if (utf8PoolUsed >= utf8PoolSize) {
            if (utf8PoolSize >= utf8Pool.length) {
                ConstantUtf8[] w = new ConstantUtf8[utf8Pool.length * 2];
                System.arraycopy(utf8Pool, 0, w, 0, utf8PoolSize);
                utf8Pool = w;
            }
            entry = utf8Pool[utf8PoolUsed++] = new ConstantUtf8();
            utf8PoolSize++;
        } else {
            entry = utf8Pool[utf8PoolUsed++];
        }
        entry.bytes = bytes;
        entry.hash = hash;
        // Pooled objects keep values from an earlier class. secondSlot must be cleared, or
        // addClass would return a stale class index for this name.
        entry.firstSlot = 0;
        entry.secondSlot = 0;
        addEntry(entry);

        // Either add to the front of the list, or after the previous position
        if (previousPosition == null) {
            if (utf8HashBuckets[bucketIndex] == null) {
                utf8HashBuckets[bucketIndex] = entry;
                entry.nextInBucket = null;
            } else {
                entry.nextInBucket = utf8HashBuckets[bucketIndex];
                utf8HashBuckets[bucketIndex] = entry;
            }
        } else {
            entry.nextInBucket = previousPosition.nextInBucket;
            previousPosition.nextInBucket = entry;
        }
        return entry;
    }

    /**
     * This method finds or adds an integer entry in the constant pool.
     * @param value  The integer value
     * @return  the constant pool index of the entry
     */
    public short integerIndex(int value) {
        // This is a linear scan starting from the newest entry. A match at entries[i] has index i
        // + 1.
        for (int i = entryCount - 1; i >= 0; i--) {
            ConstantPoolEntry entry = entries[i];
            if (entry instanceof IntegerEntry) {
                if (((IntegerEntry) entry).value == value) {
                    return (short) (i + 1);
                }
            }
        }

        IntegerEntry entry = new IntegerEntry(value);
        short h;
        h = addEntry(entry);
        return h;
    }

    /**
     * Finds or adds a method reference in the constant pool and returns
     * its constant index.
     */
    public short addMethodRef(ByteString className, ByteString methodName, ByteString parameterTypeName) {
        short classIndex = addClass(className);
        short nameAndTypeIndex =
                addNameAndType(methodName, parameterTypeName);
        // Scans the whole pool for an InterfaceMethodConstant with the same class and
        // name-and-type indices; other kinds of entries are ignored.
        for (int i = entryCount - 1; i >= 0; i--) {
            ConstantPoolEntry entry = entries[i];
            if (entry instanceof InterfaceMethodConstant) {
                InterfaceMethodConstant methodRef = (InterfaceMethodConstant) entry;
                if (methodRef.classIndex == classIndex
                        && methodRef.nameAndTypeIndex == nameAndTypeIndex) {
                    //  We found it, so return it without
                    //  creating a new one.
                    return (short) (i + 1);
                }
            }
        }
        //  We didn't find this method reference, so add a new one
        InterfaceMethodConstant methodRefEntry = new InterfaceMethodConstant(classIndex,
                nameAndTypeIndex);
        return addEntry(methodRefEntry);
    }

    /**
     * Finds or adds a ConstantMethodref in the constant pool and returns
     * its constant index.
     */
    public short addInterfaceMethodRef(ByteString interfaceName, ByteString methodName, ByteString methodType) {
        short classIndex = addClass(interfaceName);
        short nameAndTypeIndex = addNameAndType(methodName, methodType);
        // Only entries recorded in interfaceMethodRefs are searched, not the whole pool.
        for (int i = interfaceMethodRefCount - 1; i >= 0; i--) {
            ConstantMethodref cm = (ConstantMethodref) interfaceMethodRefs[i];
            if (cm.classIndex == classIndex
                    && cm.nameAndTypeIndex == nameAndTypeIndex) {
                //  We found it, so return it without
                //  creating a new one.
                return (interfaceMethodRefs[i]).tag;
            }
        }

        ConstantMethodref entry;

        if (interfaceMethodRefPoolUsed >= interfaceMethodRefPoolSize) {
            if (interfaceMethodRefPoolSize >= interfaceMethodRefPool.length) {
                ConstantMethodref[] w = new ConstantMethodref[2 * interfaceMethodRefPool.length];
                System.arraycopy(interfaceMethodRefPool, 0, w, 0, interfaceMethodRefPoolSize);
                interfaceMethodRefPool = w;
            }
            entry = interfaceMethodRefPool[interfaceMethodRefPoolUsed++] = new ConstantMethodref();
            interfaceMethodRefPoolSize++;
        } else {
            entry = interfaceMethodRefPool[interfaceMethodRefPoolUsed++];
        }

        entry.classIndex = classIndex;
        entry.nameAndTypeIndex = nameAndTypeIndex;
        short h = addEntry(entry);

        //  Make sure that there's room for the new ConstantMethodref,
        //  expand if necessary and then add the ConstantMethodref.
        if (interfaceMethodRefCount >= interfaceMethodRefs.length) {
            ConstantMethodref[] w = new ConstantMethodref[2 * interfaceMethodRefs.length];
            System.arraycopy(interfaceMethodRefs, 0, w, 0, interfaceMethodRefCount);
            interfaceMethodRefs = w;
        }
        interfaceMethodRefs[interfaceMethodRefCount++] = entry;

        return h;
    }

    //  Get the ConstantNameAndType that matches the given information.
    private short addNameAndType(ByteString name, ByteString type) {
        try {
            ConstantNameAndType.checkIdentifier(name);
            // Method descriptors start with '(' and are not checked here; any other type must be
            // exactly one field type. A ClassFormatException is turned into an
            // IllegalArgumentException.
            if (type.charAt(0) != '(')
                ConstantNameAndType.skipDescriptorType(type, 0, true);
        } catch (ClassFormatException e) {
            throw new IllegalArgumentException("Invalid type: " + e.getMessage());
        }
        // The name and descriptor UTF-8 entries are added before the NameAndType entry, so they
        // always have lower indices.
        short nameIndex = utf8Index(name);
        short typeIndex = utf8Index(type);
        //  Try to find the Constant, but first check to see
        //  if it's already in the array.
        for (int i = nameAndTypeCount - 1; i >= 0; i--) {
            // NB: nameAndTypes contains ONLY ConstantNameAndType
            // entries, so we can handle direct field access,
            // without expensive checkcast
            ConstantNameAndType cnt = nameAndTypes[i];
            if (cnt.nameIndex == nameIndex && cnt.descriptorIndex == typeIndex)
                return nameAndTypes[i].tag;
        }
        //  The Constant wasn't already in the array, so
        //  add it.
        ConstantNameAndType newEntry;

        if (nameAndTypePoolUsed >= nameAndTypePoolSize) {
            if (nameAndTypePoolSize >= nameAndTypePool.length) {
                ConstantNameAndType[] w = new ConstantNameAndType[2 * nameAndTypePool.length];
                System.arraycopy(nameAndTypePool, 0, w, 0, nameAndTypePoolSize);
                nameAndTypePool = w;
            }
            newEntry = nameAndTypePool[nameAndTypePoolUsed++] = new ConstantNameAndType();
            nameAndTypePoolSize++;
        } else {
            newEntry = nameAndTypePool[nameAndTypePoolUsed++];
        }
        newEntry.nameIndex = nameIndex;
        newEntry.descriptorIndex = typeIndex;
        addEntry(newEntry);

        //  Make sure that there's room for the new ConstantNameAndType,
        //  expand if necessary and then add the ConstantNameAndType.
        if (nameAndTypeCount >= nameAndTypes.length) {
            ConstantNameAndType[] w = new ConstantNameAndType[2 * nameAndTypes.length];
            System.arraycopy(nameAndTypes, 0, w, 0, nameAndTypeCount);
            nameAndTypes = w;
        }
        nameAndTypes[nameAndTypeCount++] = newEntry;

        return newEntry.tag;
    }

    /**
     * This method finds or adds Field entries in the classfile's constant pool
     * and returns the index of the ConstantFieldRef.
     */
    public short addFieldRef(ByteString className, ByteString fieldName, ByteString fieldType) {
        short classIndex = addClass(className);
        short nameAndTypeIndex = addNameAndType(fieldName, fieldType);
        for (int i = fieldRefCount - 1; i >= 0; i--) {
            ConstantFieldref fr = fieldRefs[i];
            if (fr.classIndex == classIndex
                    && fr.nameAndTypeIndex == nameAndTypeIndex) {
                //  We found it, so return it without
                //  creating a new one.
                return fieldRefs[i].tag;
            }
        }

        ConstantFieldref entry;

        if (fieldRefPoolUsed >= fieldRefPoolSize) {
            if (fieldRefPoolSize >= fieldRefPool.length) {
                ConstantFieldref[] w = new ConstantFieldref[2 * fieldRefPool.length];
                System.arraycopy(fieldRefPool, 0, w, 0, fieldRefPoolSize);
                fieldRefPool = w;
            }
            entry = fieldRefPool[fieldRefPoolUsed++] = new ConstantFieldref();
            fieldRefPoolSize++;
        } else {
            entry = fieldRefPool[fieldRefPoolUsed++];
        }

        entry.classIndex = classIndex;
        entry.nameAndTypeIndex = nameAndTypeIndex;
        addEntry(entry);

        //  Make sure that there's room for the new ConstantFieldref,
        //  expand if necessary and then add the ConstantFieldref.
        if (fieldRefCount >= fieldRefs.length) {
            ConstantFieldref[] w = new ConstantFieldref[2 * fieldRefs.length];
            System.arraycopy(fieldRefs, 0, w, 0, fieldRefCount);
            fieldRefs = w;
        }
        fieldRefs[fieldRefCount++] = entry;

        return entry.tag;
    }

    /**
     * This method adds entries to the constant pool and sets the
     * index in the entry.
     * @param entry The constant pool entry to be added
     */
    public short addEntry(ConstantPoolEntry entry) {
        if (entryCount >= entries.length) {
            ConstantPoolEntry[] w = new ConstantPoolEntry[2 * entries.length];
            System.arraycopy(entries, 0, w, 0, entryCount);
            entries = w;
        }
        entries[entryCount++] = entry;
        // Indices are 1-based, so the first entry gets 1. The value is kept as a short, so it is
        // exact only up to 32767 entries.
        short tag = (short) entryCount;
        entry.tag = tag;
        return tag;
    }

    /**
     * This method writes out the fields in the class.
     * @param b  The byte buffer to hold the fields
     */
    public void writeFields(ExpandableByteStream b) throws IOException, CompilationException {
        // A null fields array is written as a count of zero; otherwise fieldCount entries are
        // written.
        if (classInfo.fields != null) {
            b.writeShort((short) classInfo.fieldCount);
            for (int i = 0; i < classInfo.fieldCount; i++) {
                classInfo.fields[i].write(this, b);
            }
        } else {
            b.writeShort(0);
        }
    }

    /**
     * This method writes out the methods in the class.
     * @param b  The byte buffer to hold the methods
     */
    public void writeMethods(ExpandableByteStream b) throws IOException, CompilationException {
        if (classInfo.methods != null) {
            b.writeShort((short) classInfo.methodCount);
            for (int i = 0; i < classInfo.methodCount; i++) {
                classInfo.methods[i].write(this, b);
            }
        } else {
            b.writeShort(0);
        }
    }

    /**
     * Rebuilds the UTF-8 buckets, and the class-name cache in secondSlot, from the current
     * entries.
     */
    public void rebuildHashBuckets() {
        for (int i = 0; i < utf8HashBuckets.length; i++) {
            utf8HashBuckets[i] = null;
        }

        // Clear all buckets and rebuild them from an iteration
        // over all entries.

        for (int i = 0; i < entryCount; i++) {
            if (entries[i] instanceof ConstantUtf8) {
                ConstantUtf8 s = (ConstantUtf8) entries[i];
                s.nextInBucket = null;
                int hashval = s.getBytes().hashCode();
                int bucketIndex = hashval & 31;

                // The place where we will add the ConstantUtf8 to
                // the bucket list.
                ConstantUtf8 position = utf8HashBuckets[bucketIndex];
                ConstantUtf8 previousPosition = null;

                // Walks to the first node whose hash is not smaller. A new entry therefore goes
                // before others with the same hash, and the list stays sorted.
                while (position != null && position.bytes.hashCode() < hashval) {
                    previousPosition = position;
                    position = position.nextInBucket;
                }
                // We found the right place
                if (position != null) {
                    s.nextInBucket = position;
                }
                // Either add to the front of the list, or after the previous position
                if (previousPosition == null) {
                    utf8HashBuckets[bucketIndex] = s;
                } else {
                    previousPosition.nextInBucket = s;
                }
            }
        }

        // Second phase, fill the secondSlot field in ConstantUtf8
        // objects that are used as part of a ClassConstant.
        for (int i = 0; i < entryCount; i++) {
            if (entries[i] instanceof ClassConstant) {
                ClassConstant classEntry = (ClassConstant) entries[i];
                // nameIndex is 1-based, so one is subtracted to get the array slot. The class
                // entry's own index is i + 1.
                ConstantUtf8 utfEntry = (ConstantUtf8) entries[classEntry.nameIndex - 1];
                utfEntry.secondSlot = (short) (i + 1);
            }
        }
    }
}
