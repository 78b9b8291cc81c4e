/*
 * Reads and writes JVM class files and keeps their constant pool free of duplicates. readClass
 * parses a stream. It fills the pool through readPoolEntry and addEntry, then builds a ClassFile
 * whose names are resolved through getUtf8 and getClassName. writeTo goes the other way: it writes
 * the class body into a side buffer while the add methods grow the pool, then emits the pool
 * followed by that buffer. The add methods share the pool array, a 32-bucket hash index of UTF-8
 * entries and per-kind lookup lists. reset clears all of these, and entries loaded by readClass
 * only join the hash index after rebuildIndex.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Holds constant pool state for one class at a time. Call reset before using an instance for
 * another class, because every add method appends to whatever pool is already there.
 */
public class ClassFileCodec {
  /**
   * Attribute names that readAttribute compares against to pick a parser; any other name falls
   * back to a raw byte copy.
   */
  static final ByteString codeAttributeName = new ByteString("Code");

  static final ByteString lineNumberTableName = new ByteString("LineNumberTable");

  /**
   * The class that writeTo serialises; it is set by reset, or by readClass to the class it builds.
   */
  public ClassFile classDef;

  /**
   * Constant pool in order: the entry with index k sits at pool[k-1], and long and double entries
   * fill two consecutive slots with the same object.
   */
  private ConstantPoolEntry[] pool;

  /**
   * Number of used slots, which is also the highest index handed out so far.
   */
  private int poolCount;

  short thisClassIndex;

  short superClassIndex;

  /**
   * Heads of 32 chains of Utf8Constant, chosen by hash & 0x1f and each sorted by hash, which
   * findOrAddUtf8 searches so that equal text maps to a single UTF-8 entry.
   */
  private Utf8Constant[] utf8Buckets;

  /**
   * Lookup lists for addNameAndType, addFieldRef and addMethodRef; they hold only the entries
   * added through those methods since the last reset, not entries read from a stream.
   */
  private NameAndTypeConstant[] nameAndTypes;

  private int nameAndTypeCount;

  private FieldRefConstant[] fieldRefs;

  private int fieldRefCount;

  private MethodRefConstant[] methodRefs;

  private int methodRefCount;

  /**
   * Recycled Utf8Constant objects: utf8Count counts those in use since the last reset,
   * utf8Capacity those ever created, and reset only zeroes the count so later calls reuse the
   * objects.
   */
  private Utf8Constant[] utf8Entries;

  private int utf8Count;

  private int utf8Capacity;

  /**
   * The same recycling scheme as utf8Entries, applied to name-and-type, field and method reference
   * objects.
   */
  private NameAndTypeConstant[] nameAndTypePool;

  private int nameAndTypePoolCount;

  private int nameAndTypePoolCapacity;

  private FieldRefConstant[] fieldRefPool;

  private int fieldRefPoolCount;

  private int fieldRefPoolCapacity;

  private MethodRefConstant[] methodRefPool;

  private int methodRefPoolCount;

  private int methodRefPoolCapacity;

  /**
   * Zeroes all counters so the pool starts empty. Arrays keep their size and old entries stay in
   * them until overwritten, which lets recycled constant objects be handed out again.
   */
  public void reset(final ClassFile classdef) {
    classDef = classdef;
    utf8Count = 0;
    nameAndTypePoolCount = 0;
    fieldRefPoolCount = 0;
    methodRefPoolCount = 0;
    methodRefCount = 0;
    fieldRefCount = 0;
    poolCount = 0;
    thisClassIndex = 0;
    superClassIndex = 0;
    // Bucket heads must be cleared, or findOrAddUtf8 would walk chains holding entries from the
    // previous class.
    for (int i = 0; i < 32; i++)
      utf8Buckets[i] = null;
    nameAndTypeCount = 0;
  }

  public ClassFile getClassDef() {
    return classDef;
  }

  public void writeTo(final ByteWriter stream) throws IOException, CompilationException {
    // On a freshly reset codec this gives the class name UTF-8 index 1 and its ClassConstant index
    // 2, then 3 and 4 for the superclass.
    thisClassIndex = addClass(classDef.name);
    superClassIndex = addClass(classDef.superName);
    // Writes the same magic value that readClass checks, then two shorts that readClass reads and
    // discards.
    stream.writeInt(-889275714);
    stream.writeShort(3);
    stream.writeShort(45);
    // the class body is collected first, since it adds entries to the constant pool
    final ByteWriter signature = new ByteWriter();
    signature.writeShort(classDef.accessFlags);
    stream.getPosition();
    short interfaces[] = new short[classDef.interfaceCount];
    for (int i = 0; i < interfaces.length; i++)
      interfaces[i] = addClass(classDef.interfaces[i]);
    signature.writeShort(thisClassIndex);
    signature.writeShort(superClassIndex);
    signature.writeShort((short) interfaces.length);
    for (int i = 0; i < interfaces.length; i++)
      signature.writeShort(interfaces[i]);
    writeInterfaces(signature);
    writeMethods(signature);
    short cnt = 0;
    if (classDef.attributes != null)
      cnt = (short) classDef.attributeCount;
    // The count is the class's own attributes plus one for SourceFile when a source file name is
    // set; for example, 2 attributes and a source file give 3.
    int n_attributes = cnt;
    if (classDef.sourceFile != null)
      n_attributes++;
    signature.writeShort(n_attributes);
    if (classDef.sourceFile != null) {
      // SourceFile attribute: name index, a body length of 2, then the pool index of the file
      // name.
      signature.writeShort(addUtf8(new ByteString("SourceFile")));
      signature.writeInt(2);
      signature.writeShort(addUtf8(classDef.sourceFile));
    }
    if (classDef.attributes != null) {
      for (int i = 0; i < classDef.attributeCount; i++)
        classDef.attributes[i].write(this, signature);
    }
    stream.getPosition();
    // Written as one more than the slot count because indices start at 1; for example, 7 used
    // slots are written as 8.
    stream.writeShort(poolCount + 1);
    for (int i = 0; i < poolCount; i++) {
      final ConstantPoolEntry sl = pool[i];
      sl.writeTo(stream);
      // long and double constants occupy two pool slots
      if (sl instanceof LongConstant || sl instanceof DoubleConstant)
        i++;
    }

    // The body goes after the pool, since the pool is complete only once the body has been built.
    final ByteString written = signature.toByteString();
    stream.write(written.data, written.offset, written.length);
  }

  public int getPoolCount() {
    return poolCount;
  }

  /**
   * Maps a 1-based index to pool[index-1]; index 0, a negative index or one past the array end
   * becomes a ClassFormatError.
   */
  public ConstantPoolEntry getPoolEntry(int index) {
    try {
      return pool[index - 1];
    } catch (final ArrayIndexOutOfBoundsException e) {
      throw new ClassFormatError(new StringBuffer("Illegal constant pool index: ").append(index).toString());
    }
  }

  /**
   * With mode 1 it stops after the pool and returns null, and mode 2 lets FieldInfo read its own
   * attributes. is14 selects DefaultClassFile and NamedTypedEntry. A ClassFormatError is rethrown
   * with cd's string form as a prefix.
   */
  public ClassFile readClass(final Object cd, final DataInputStream in, final PrintWriter log, final int mode, final boolean is14) throws IOException {
    // Resets with no class so the pool fills from index 1; classDef is assigned once the ClassFile
    // exists.
    reset(null);
    try {
      final int magic = in.readInt();
      if (magic != -889275714)
        throw new IOException("Bad magic number");
      in.readShort();
      in.readShort();
      // The stored count is one more than the slot count; for example, a stored 20 means slots 1
      // to 19.
      final int pool_size = in.readUnsignedShort() - 1;
      if (log != null)
        log.println(new StringBuffer("Pool size: ").append(pool_size).toString());
      for (int i = 0; i < pool_size; i++) {
        final ConstantPoolEntry entry = readPoolEntry(in, i + 1);
        if (log != null)
          log.println(new StringBuffer("Entry ").append(i + 1).append(": ").append(entry).toString());
        addEntry(entry);
        // long and double constants occupy two pool slots
        if (entry instanceof LongConstant || entry instanceof DoubleConstant) {
          // The same object goes into both slots. addEntry left its index on the second slot, so
          // the decrement points it back at the first; for example, slots 5 and 6 leave index 5.
          addEntry(entry);
          entry.index--;
          i++;
        }
      }
      poolCount = pool_size;
      if (mode == 1)
        return null;
      // The class body follows the pool: access flags, this class and superclass, then interfaces,
      // fields, methods and attributes, each list preceded by its count.
      ClassFile ret = is14 ? new DefaultClassFile() : new ClassFile();
      classDef = ret;
      ret.accessFlags = in.readShort();
      ret.name = getUtf8(((ClassConstant) getPoolEntry(in.readShort())).nameIndex);
      int superName = in.readShort();
      // Index 0 means no superclass, so superName stays unset.
      if (superName >= 1)
        ret.superName = getUtf8(((ClassConstant) getPoolEntry(superName)).nameIndex);
      int interfaces = in.readShort();
      for (int i = 0; i < interfaces; i++)
        ret.addInterface(getClassName(in.readShort()));
      int fields = in.readShort();
      for (int i = 0; i < fields; i++)
        ret.addField(readField(in, mode));
      int methods = in.readShort();
      for (int i = 0; i < methods; i++)
        ret.addMethod(readMethod(in, is14));
      int attrs = in.readShort();
      for (int i = 0; i < attrs; i++)
        ret.addAttribute(readAttribute(in));
      return ret;
    } catch (final ClassFormatError cfe) {
      throw new ClassFormatError(new StringBuffer().append(cd).append(": ").append(cfe.getMessage()).toString());
    }
  }

  /**
   * Throws ClassFormatError that names the found type when the slot is not a UTF-8 entry, or names
   * the index when it lies outside the array.
   */
  public ByteString getUtf8(int index) {
    try {
      Utf8Constant uc = (Utf8Constant) pool[index - 1];
      return uc.getBytes();
    } catch (final ClassCastException e) {
      throw new ClassFormatError(new StringBuffer("Pool entry ").append(index).append(" contained a ").append(pool[index - 1].getClass().getName()).append(", not an UTF8 entry").toString());
    } catch (final ArrayIndexOutOfBoundsException e) {
      throw new ClassFormatError(new StringBuffer("Invalid constant pool index: ").append(index).toString());
    }
  }

  /**
   * Resolves a ClassConstant to its name through its nameIndex, so both entries must already be in
   * the pool.
   */
  public ByteString getClassName(int index) {
    try {
      ClassConstant nc = (ClassConstant) pool[index - 1];
      return getUtf8(nc.nameIndex);
    } catch (final ClassCastException e) {
      throw new ClassFormatError(new StringBuffer("Pool entry ").append(index).append(" contained a ").append(pool[index - 1].getClass().getName()).append(", not a class entry").toString());
    }
  }

  /**
   * Name and descriptor indices are checked against poolCount before lookup, so a bad one gives an
   * IOException carrying both numbers, such as 'Illegal name index for field entry: 40 of 30'.
   */
  public FieldInfo readField(final DataInputStream in, final int mode) throws IOException {
    short flags = in.readShort();
    short name_idx = in.readShort();
    short desc_idx = in.readShort();
    if (name_idx < 1 || name_idx > poolCount)
      throw new IOException(new StringBuffer("Illegal name index for field entry: ").append(name_idx).append(" of ").append(poolCount).toString());
    if (desc_idx < 1 || desc_idx > poolCount)
      throw new IOException(new StringBuffer("Illegal type index for field entry: ").append(desc_idx).append(" of ").append(poolCount).toString());
    FieldInfo ret = new FieldInfo(getUtf8(name_idx), getUtf8(desc_idx), flags);
    if (mode == 2) {
      ret.readAttributes(in, this);
    } else {
      int attrs = in.readShort();
      for (int i = 0; i < attrs; i++)
        ret.addAttribute(readAttribute(in));
    }
    return ret;
  }

  /**
   * An Exceptions attribute is not stored as an attribute; it becomes the method's exceptions
   * list, and every other attribute is added as read.
   */
  public MethodInfo readMethod(final DataInputStream in, final boolean version14) throws IOException {
    short flags = in.readShort();
    ByteString name = getUtf8(in.readShort());
    ByteString descriptor = getUtf8(in.readShort());
    // The cast holds when readClass built classDef with is14 set, since it passes that same flag
    // here.
    MethodInfo method = version14 ? new NamedTypedEntry(name, descriptor, flags, (DefaultClassFile) classDef) : new MethodInfo(name, descriptor, flags);
    int attributes = in.readShort();
    for (int i = 0; i < attributes; i++) {
      Emittable attr = readAttribute(in);
      if (attr instanceof ExceptionsAttribute)
        method.exceptions = ((ExceptionsAttribute) attr).getExceptionNames();
      else
        method.addAttribute(attr);
    }
    return method;
  }

  /**
   * Reads the name index and a 4-byte length, then dispatches on the name. The four known
   * attributes are parsed by their own code without using the length, and any other attribute is
   * copied as exactly length raw bytes.
   */
  public Emittable readAttribute(final DataInputStream in) throws IOException {
    ByteString name = getUtf8(in.readShort());
    int length = in.readInt();
    if (name.equals(codeAttributeName))
      return new CodeAttribute(this, in);
    if (name.equals(lineNumberTableName))
      return new LineNumberTableAttribute(in);
    if (name.equals(MethodInfo.EXCEPTIONS_NAME))
      return new ExceptionsAttribute(this, in);
    // The ConstantValue body is a single 2-byte pool index, resolved to a value by
    // FieldInfo.readConstantValue.
    if (name.equals(FieldInfo.CONSTANT_VALUE_ATTR_NAME)) {
      short valueIndex = in.readShort();
      Object value = FieldInfo.readConstantValue(this, valueIndex);
      return new ConstantValueAttribute(FieldInfo.CONSTANT_VALUE_ATTR_NAME, value);
    }
    byte data[] = new byte[length];
    try {
      in.readFully(data);
    } catch (final EOFException e) {
      // The EOF is rethrown with the attribute name and declared length so the failing attribute
      // can be identified.
      throw new EOFException(new StringBuffer("EOF while reading ").append(length).append(" long attribute ").append(name).toString());
    }
    return new ByteArrayEntry(name, data);
  }

  /**
   * Reads one tag byte, then the body that tag defines; n only appears in the error message. Tag
   * 2, tag 0, negative tags and any tag above 12 are rejected with IOException.
   */
  public static ConstantPoolEntry readPoolEntry(final DataInputStream in, final int n) throws IOException {
    int type = in.readByte();
    switch (type) {
    case 1:
      int len = in.readUnsignedShort();
      byte dat[] = new byte[len];
      in.readFully(dat);
      ByteString str = new ByteString(dat);
      // The hash is computed once here and stored with the entry.
      return new Utf8Constant(str, str.hashCode());
    case 3:
      return new IntegerConstant(in.readInt());
    case 4:
      return new FloatConstant(in.readFloat());
    case 5:
      return new LongConstant(in.readLong());
    case 6:
      return new DoubleConstant(in.readDouble());
    case 7:
      return new ClassConstant(in.readShort());
    case 8:
      return new StringConstant(in.readShort());
    case 9:
      return new FieldRefConstant(in.readShort(), in.readShort());
    case 10:
      return new MethodRefConstant(in.readShort(), in.readShort());
    case 11:
      return new InterfaceMethodConstant(in.readShort(), in.readShort());
    case 12:
      return new NameAndTypeConstant(in.readShort(), in.readShort());
    default:
      throw new IOException(new StringBuffer("Unsupported pool entry type (nr ").append(n).append("): ").append(type).toString());
    }
  }

  /**
   * Returns the ClassConstant index cached on the name's UTF-8 entry, or creates the constant.
   * Names ending in ']' are rejected with IllegalArgumentException.
   */
  public short addClass(final ByteString s) {
    if (s.charAt(s.size() - 1) == ']')
      throw new IllegalArgumentException(new StringBuffer("Invalid classname: '").append(s).append('\'').toString());
    Utf8Constant ent = findOrAddUtf8(s);
    // attributeCount on the UTF-8 entry holds the index of the ClassConstant built on it. 0 means
    // none, which is safe as a marker because addEntry never returns index 0.
    if (ent.attributeCount > 0) {
      return ent.attributeCount;
    } else {
      ClassConstant con = new ClassConstant(ent.index);
      addEntry(con);
      ent.attributeCount = con.index;
      return con.index;
    }
  }

  /**
   * Works like addClass but caches the StringConstant index in attributeFlags, so the same text
   * used as class and string shares one UTF-8 entry yet gets two separate constants.
   */
  public short addString(final ByteString s) {
    Utf8Constant ent = findOrAddUtf8(s);
    if (ent.attributeFlags > 0) {
      return ent.attributeFlags;
    } else {
      StringConstant con = new StringConstant(ent.index);
      addEntry(con);
      ent.attributeFlags = con.index;
      return con.index;
    }
  }

  public short addUtf8(final ByteString s) {
    return findOrAddUtf8(s).index;
  }

  private final Utf8Constant findOrAddUtf8(final ByteString s) {
    int slot = s.hashCode();
    // For example, hash 37 goes to bucket 5 (37 & 31).
    int bucket = slot & 0x1f;
    Utf8Constant prev = null;
    // each bucket chain is kept sorted by hash code
    for (Utf8Constant ent = utf8Buckets[bucket]; ent != null; ent = ent.next) {
      // Entries with a smaller hash are passed over, and the last one is remembered as the
      // insertion point.
      if (ent.slot < slot) {
        prev = ent;
      } else {
        if (ent.slot != slot)
          break;
        // Among entries with equal hash the contents are compared; prev ends on the last
        // equal-hash entry, so a new entry goes after them and the chain stays sorted.
        do {
          prev = ent;
          if (ent.bytes == s || ent.bytes.equals(s))
            return ent;
          ent = ent.next;
        } while (ent != null && ent.slot == slot);
        break;
      }
    }

    Utf8Constant next;
    // Reuses a recycled object when one exists beyond the in-use count; otherwise it creates one,
    // doubling the array when it is full.
    if (utf8Count >= utf8Capacity) {
      if (utf8Capacity >= utf8Entries.length) {
        final Utf8Constant[] array = new Utf8Constant[utf8Entries.length * 2];
        System.arraycopy(utf8Entries, 0, array, 0, utf8Capacity);
        utf8Entries = array;
      }
      next = utf8Entries[utf8Count++] = new Utf8Constant();
      utf8Capacity++;
    } else {
      next = utf8Entries[utf8Count++];
    }
    next.bytes = s;
    next.slot = slot;
    // The cached class and string indices must be zeroed, as a recycled object may still hold
    // values from a previous class.
    next.attributeFlags = 0;
    next.attributeCount = 0;
    addEntry(next);
    // No entry with a smaller or equal hash was passed, so the new entry becomes the bucket head,
    // in front of any larger hashes.
    if (prev == null) {
      if (utf8Buckets[bucket] == null) {
        utf8Buckets[bucket] = next;
        next.next = null;
      } else {
        next.next = utf8Buckets[bucket];
        utf8Buckets[bucket] = next;
      }
    } else {
      next.next = prev.next;
      prev.next = next;
    }
    return next;
  }

  /**
   * Scans the pool from the end for an equal IntegerConstant and returns its position + 1 as the
   * index, otherwise appends. When there is no match, each call scans the whole pool.
   */
  public short addInteger(final int i) {
    for (int e = poolCount - 1; e >= 0; e--) {
      if (pool[e] instanceof IntegerConstant) {
        final IntegerConstant ic = (IntegerConstant) pool[e];
        if (ic.value == i)
          return (short) (e + 1);
      }
    }

    return addEntry(new IntegerConstant(i));
  }

  public short addFloat(final float f) {
    for (int e = poolCount - 1; e >= 0; e--) {
      if (pool[e] instanceof FloatConstant) {
        final FloatConstant fc = (FloatConstant) pool[e];
        if (fc.value == f)
          return (short) (e + 1);
      }
    }

    return addEntry(new FloatConstant(f));
  }

  public short addDouble(final double d) {
    // the backward search meets the second slot first, whose position equals the entry's index
    for (int e = poolCount - 1; e >= 0; e--) {
      if (pool[e] instanceof DoubleConstant) {
        final DoubleConstant dc = (DoubleConstant) pool[e];
        if (dc.value == d)
          return (short) e;
      }
    }

    // A new value takes two slots, and its index is moved back to the first; for example, slots 8
    // and 9 give index 8.
    final DoubleConstant dc = new DoubleConstant(d);
    addEntry(dc);
    addEntry(dc);
    dc.index--;

    return dc.index;
  }

  public short addLong(final long l) {
    // the backward search meets the second slot first, whose position equals the entry's index
    for (int e = poolCount - 1; e >= 0; e--) {
      if (pool[e] instanceof LongConstant) {
        final LongConstant lc = (LongConstant) pool[e];
        if (lc.value == l)
          return (short) e;
      }
    }

    // Two slots, as in addDouble; the returned index names the first of them.
    final LongConstant lc = new LongConstant(l);
    addEntry(lc);
    addEntry(lc);
    lc.index--;

    return lc.index;
  }

  /**
   * Adds the class and name-and-type first, then scans the whole pool for an
   * InterfaceMethodConstant with both indices, since this kind has no lookup list.
   */
  public short addInterfaceMethodRef(final ByteString classname, final ByteString methodName, final ByteString desc) {
    final short cIndex = addClass(classname);
    final short nIndex = addNameAndType(methodName, desc);
    for (int e = poolCount - 1; e >= 0; e--) {
      if (pool[e] instanceof InterfaceMethodConstant) {
        final InterfaceMethodConstant mrc = (InterfaceMethodConstant) pool[e];
        if (mrc.classIndex == cIndex && mrc.nameAndTypeIndex == nIndex)
          return (short) (e + 1);
      }
    }
    return addEntry(new InterfaceMethodConstant(cIndex, nIndex));
  }

  public short addMethodRef(final ByteString classname, final ByteString methodName, final ByteString desc) {
    final short cIndex = addClass(classname);
    final short nIndex = addNameAndType(methodName, desc);
    // Duplicates are looked for only in methodRefs, meaning the refs added through this method
    // since reset.
    for (int e = methodRefCount - 1; e >= 0; e--) {
      final MethodRefConstant mrc = methodRefs[e];
      if (mrc.classIndex == cIndex && mrc.nameAndTypeIndex == nIndex)
        return methodRefs[e].index;
    }

    MethodRefConstant mrc;
    // Takes a recycled MethodRefConstant when one is available, otherwise creates one and doubles
    // the recycle array as needed.
    if (methodRefPoolCount >= methodRefPoolCapacity) {
      if (methodRefPoolCapacity >= methodRefPool.length) {
        final MethodRefConstant[] array = new MethodRefConstant[methodRefPool.length * 2];
        System.arraycopy(methodRefPool, 0, array, 0, methodRefPoolCapacity);
        methodRefPool = array;
      }
      mrc = methodRefPool[methodRefPoolCount++] = new MethodRefConstant();
      methodRefPoolCapacity++;
    } else {
      mrc = methodRefPool[methodRefPoolCount++];
    }
    mrc.classIndex = cIndex;
    mrc.nameAndTypeIndex = nIndex;
    final short r = addEntry(mrc);
    // The lookup list grows separately from the recycle array, since reset empties it while the
    // recycled objects are kept.
    if (methodRefCount >= methodRefs.length) {
      final MethodRefConstant[] array = new MethodRefConstant[methodRefs.length * 2];
      System.arraycopy(methodRefs, 0, array, 0, methodRefCount);
      methodRefs = array;
    }
    methodRefs[methodRefCount++] = mrc;
    return r;
  }

  /**
   * Checks before adding anything: the name must pass checkJavaIdentifier, and a descriptor not
   * starting with '(' must parse as a field type. A ClassFormatException becomes
   * IllegalArgumentException, and descriptors starting with '(' are not parsed.
   */
  private final short addNameAndType(final ByteString methodName, final ByteString desc) {
    try {
      NameAndTypeConstant.checkJavaIdentifier(methodName);
      if (desc.charAt(0) != '(') {
        NameAndTypeConstant.parseTypeSignature(desc, 0, true);
      }
    } catch (ClassFormatException e) {
      throw new IllegalArgumentException(new StringBuffer("Invalid type: ").append(e.getMessage()).toString());
    }
    final short nIndex = addUtf8(methodName);
    final short tIndex = addUtf8(desc);
    // A pair counts as a duplicate only when both the name index and the descriptor index match;
    // since findOrAddUtf8 deduplicates UTF-8 text, equal strings give equal indices.
    for (int e = nameAndTypeCount - 1; e >= 0; e--) {
      final NameAndTypeConstant mrc = nameAndTypes[e];
      if (mrc.nameIndex == nIndex && mrc.descriptorIndex == tIndex)
        return nameAndTypes[e].index;
    }

    NameAndTypeConstant nc;
    if (nameAndTypePoolCount >= nameAndTypePoolCapacity) {
      if (nameAndTypePoolCapacity >= nameAndTypePool.length) {
        final NameAndTypeConstant[] array = new NameAndTypeConstant[nameAndTypePool.length * 2];
        System.arraycopy(nameAndTypePool, 0, array, 0, nameAndTypePoolCapacity);
        nameAndTypePool = array;
      }
      nc = nameAndTypePool[nameAndTypePoolCount++] = new NameAndTypeConstant();
      nameAndTypePoolCapacity++;
    } else {
      nc = nameAndTypePool[nameAndTypePoolCount++];
    }
    nc.nameIndex = nIndex;
    nc.descriptorIndex = tIndex;
    addEntry(nc);
    if (nameAndTypeCount >= nameAndTypes.length) {
      final NameAndTypeConstant[] array = new NameAndTypeConstant[nameAndTypes.length * 2];
      System.arraycopy(nameAndTypes, 0, array, 0, nameAndTypeCount);
      nameAndTypes = array;
    }
    nameAndTypes[nameAndTypeCount++] = nc;
    return nc.index;
  }

  public short addFieldRef(final ByteString classname, final ByteString fieldName, final ByteString type) {
    final short cIndex = addClass(classname);
    final short nIndex = addNameAndType(fieldName, type);
    for (int e = fieldRefCount - 1; e >= 0; e--) {
      final FieldRefConstant frc = fieldRefs[e];
      if (frc.classIndex == cIndex && frc.nameAndTypeIndex == nIndex)
        return fieldRefs[e].index;
    }

    // Follows the same recycle-then-record steps as addMethodRef, using the field reference
    // arrays.
    FieldRefConstant frc;
    if (fieldRefPoolCount >= fieldRefPoolCapacity) {
      if (fieldRefPoolCapacity >= fieldRefPool.length) {
        final FieldRefConstant[] array = new FieldRefConstant[fieldRefPool.length * 2];
        System.arraycopy(fieldRefPool, 0, array, 0, fieldRefPoolCapacity);
        fieldRefPool = array;
      }
      frc = fieldRefPool[fieldRefPoolCount++] = new FieldRefConstant();
      fieldRefPoolCapacity++;
    } else {
      frc = fieldRefPool[fieldRefPoolCount++];
    }
    frc.classIndex = cIndex;
    frc.nameAndTypeIndex = nIndex;
    addEntry(frc);
    if (fieldRefCount >= fieldRefs.length) {
      final FieldRefConstant[] array = new FieldRefConstant[fieldRefs.length * 2];
      System.arraycopy(fieldRefs, 0, array, 0, fieldRefCount);
      fieldRefs = array;
    }
    fieldRefs[fieldRefCount++] = frc;
    return frc.index;
  }

  /**
   * Appends without looking for duplicates and sets the entry's index to its new 1-based position.
   * For example, with 3 slots used the entry goes to pool[3] and gets index 4. The array doubles
   * when full.
   */
  public short addEntry(final ConstantPoolEntry ent) {
    if (poolCount >= pool.length) {
      final ConstantPoolEntry[] array = new ConstantPoolEntry[pool.length * 2];
      System.arraycopy(pool, 0, array, 0, poolCount);
      pool = array;
    }
    pool[poolCount++] = ent;
    short index = (short) poolCount;
    ent.index = index;
    return index;
  }

  /**
   * Writes classDef's field count followed by each field; a null fields array is written as a
   * count of 0.
   */
  public void writeInterfaces(final ByteWriter stream) throws IOException, CompilationException {
    if (classDef.fields != null) {
      stream.writeShort((short) classDef.fieldCount);
      for (int e = 0; e < classDef.fieldCount; e++)
        classDef.fields[e].write(this, stream);
    } else {
      stream.writeShort(0);
    }
  }

  /**
   * Writes classDef's method count followed by each method; a null methods array is written as a
   * count of 0.
   */
  public void writeMethods(final ByteWriter stream) throws IOException, CompilationException {
    if (classDef.methods != null) {
      stream.writeShort((short) classDef.methodCount);
      for (int e = 0; e < classDef.methodCount; e++)
        classDef.methods[e].write(this, stream);
    } else {
      stream.writeShort(0);
    }
  }

  /**
   * Returns the first class name, in pool order, that starts with the given prefix, or null if
   * none does.
   */
  public ByteString findMatchingUtf8(final ByteString comparePackage) {
    for (int e = 0; e < poolCount; e++) {
      if (pool[e] instanceof ClassConstant) {
        final ByteString str = getUtf8(((ClassConstant) pool[e]).nameIndex);
        if (str.startsWith(comparePackage))
          return str;
      }
    }

    return null;
  }

  /**
   * Rebuilds the UTF-8 hash chains and the class-name caches from the current pool, which addEntry
   * alone never maintains, so that add calls can find entries loaded by readClass.
   */
  public void rebuildIndex() {
    for (int e = 0; e < 32; e++)
      utf8Buckets[e] = null;
    // Each UTF-8 entry is linked in front of the first chain entry with an equal or larger hash,
    // which keeps every chain sorted.
    for (int e = 0; e < poolCount; e++) {
      if (!(pool[e] instanceof Utf8Constant))
        continue;
      Utf8Constant s = (Utf8Constant) pool[e];
      s.next = null;
      int slot = s.getBytes().hashCode();
      int bucket = slot & 0x1f;

      Utf8Constant ent = utf8Buckets[bucket];
      Utf8Constant prev = null;
      for (; ent != null && ent.bytes.hashCode() < slot; ent = ent.next)
        prev = ent;

      if (ent != null)
        s.next = ent;
      if (prev == null)
        utf8Buckets[bucket] = s;
      else
        prev.next = s;
    }

    // Restores the cache that addClass reads: each class entry's name entry receives that class's
    // 1-based index.
    for (int e = 0; e < poolCount; e++) {
      if (!(pool[e] instanceof ClassConstant))
        continue;
      ClassConstant str = (ClassConstant) pool[e];
      Utf8Constant s = (Utf8Constant) pool[str.nameIndex - 1];
      s.attributeCount = (short) (e + 1);
    }

  }

  /**
   * Runs from the instance initializer so every codec starts with these arrays. The sizes of 10
   * double on demand, and the 32 bucket heads match the 0x1f mask.
   */
  private final void initPools() {
    pool = new ConstantPoolEntry[10];
    utf8Buckets = new Utf8Constant[32];
    nameAndTypes = new NameAndTypeConstant[10];
    fieldRefs = new FieldRefConstant[10];
    methodRefs = new MethodRefConstant[10];
    utf8Entries = new Utf8Constant[10];
    nameAndTypePool = new NameAndTypeConstant[10];
    fieldRefPool = new FieldRefConstant[10];
    methodRefPool = new MethodRefConstant[10];
  }

  {
    initPools();
  }

}
