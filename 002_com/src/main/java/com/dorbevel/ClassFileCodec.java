/*
 * Reads and writes JVM class files around one growable constant pool kept in this instance.
 * readClass calls reset(null), loads the pool from the stream, then builds a ClassFile or
 * ClassNode whose names, fields, methods and attributes are resolved through the 1-based pool
 * accessors. For writing, classInfo must be set first, by reset(classFile) or readClass;
 * writeClass then interns names through the add methods, which deduplicate through a hashed UTF-8
 * table and per-kind caches and reuse entry objects recycled across resets. Long and double
 * constants fill two consecutive pool slots. rehashUtf8Entries makes a pool loaded by readClass
 * searchable by the add methods.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

public class ClassFileCodec
{
  /**
   * Attribute names that readAttribute compares against to choose a dedicated parser instead of
   * keeping raw bytes.
   */
  static final ByteString codeName = new ByteString("Code");
  static final ByteString lineNumberTableName = new ByteString("LineNumberTable");
  public ClassFile classInfo;
  /**
   * Slot k holds the entry for 1-based pool index k + 1; a long or double fills two consecutive
   * slots with the same object, so poolCount counts slots rather than entries.
   */
  private ConstantPoolEntry[] poolEntries = new ConstantPoolEntry[10];
  private int poolCount;
  /**
   * Pool indexes of this class and its superclass, set by writeClass before the body is written.
   */
  short thisClassIndex;
  short superClassIndex;
  /**
   * Heads of chains of Utf8Entry sorted by hash, chosen by hash & (length - 1); that mask only
   * covers every bucket while the length is a power of two.
   */
  private Utf8Entry[] utf8Buckets = new Utf8Entry[32];
  /**
   * Each cache lists the entries of its kind added since the last reset, in insertion order; the
   * add methods search it newest first to avoid duplicates.
   */
  private NameAndTypeEntry[] nameAndTypeCache = new NameAndTypeEntry[10];
  private int nameAndTypeCacheCount;
  private FieldConstant[] fieldRefCache = new FieldConstant[10];
  private int fieldRefCacheCount;
  private MethodConstant[] methodRefCache = new MethodConstant[10];
  private int methodRefCacheCount;
  // entry objects below are recycled across reset() calls
  private Utf8Entry[] utf8Pool = new Utf8Entry[10];
  /**
   * utf8PoolCount is the next object to hand out and utf8PoolCapacity the number already
   * allocated; a new object is created only when the count reaches it. The three pools below
   * follow the same scheme.
   */
  private int utf8PoolCount;
  private int utf8PoolCapacity;
  private NameAndTypeEntry[] nameAndTypePool = new NameAndTypeEntry[10];
  private int nameAndTypePoolIndex;
  private int nameAndTypePoolCapacity;
  private FieldConstant[] fieldRefPool = new FieldConstant[10];
  private int fieldRefPoolIndex;
  private int fieldRefPoolCapacity;
  private MethodConstant[] methodRefPool = new MethodConstant[10];
  private int methodRefPoolIndex;
  private int methodRefPoolCapacity;

  public ClassFileCodec()
  {
  }

  /**
   * Reads access flags, name index and descriptor index, rejecting indexes outside 1..poolCount
   * before resolving them to strings.
   */
  public FieldInfo readField(DataInputStream in, int mode)
    throws IOException
  {
    short s1 = in.readShort();
    short s2 = in.readShort();
    short s3 = in.readShort();
    if ((s2 < 1) || (s2 > this.poolCount))
      throw new IOException("Illegal name index for field entry: " + s2 + " of " + this.poolCount);
    if ((s3 < 1) || (s3 > this.poolCount))
      throw new IOException("Illegal type index for field entry: " + s3 + " of " + this.poolCount);
    FieldInfo field = new FieldInfo(utf8At(s2), utf8At(s3), s1);
    short s4;
    int i;
    // Mode 2 lets the FieldInfo parse its own attribute table; any other mode reads a counted list
    // of generic attributes through readAttribute.
    if (mode == 2)
    {
      field.addFieldAttributes(in, this);
    }
    else
    {
      s4 = in.readShort();
      for (i = 0; i < s4; i++)
        field.addAttribute(readAttribute(in));
    }
    return field;
  }

  /**
   * createNodes must match how classInfo was built, since OwnedMethodInfo needs classInfo to cast
   * to ClassNode.
   */
  public MethodInfo readMethod(DataInputStream in, boolean createNodes)
    throws IOException
  {
    short s = in.readShort();
    MethodInfo method = null;
    ByteString name = utf8At(in.readShort());
    ByteString descriptor = utf8At(in.readShort());
    if (createNodes)
      method = new OwnedMethodInfo(name, descriptor, s, (ClassNode)this.classInfo);
    else
      method = new MethodInfo(name, descriptor, s);
    short s2 = in.readShort();
    for (int i = 0; i < s2; i++)
    {
      Attribute attribute = readAttribute(in);
      // An exceptions attribute is stored as the method's exceptions list rather than among its
      // attributes.
      if ((attribute instanceof StringArrayEntry))
        method.exceptions = ((StringArrayEntry)attribute).getStrings();
      else
        method.addAttribute(attribute);
    }
    return method;
  }

  public ClassFile readClass(Object source, DataInputStream in, PrintWriter log, int mode, boolean createNodes)
    throws IOException
  {
    reset(null);
    try
    {
      int i = in.readInt();
      // The first four bytes, read as a signed int, must equal the class-file magic value.
      if (i != -889275714)
        throw new IOException("Bad magic number");
      // minor and major version are skipped
      in.readShort();
      in.readShort();
      // The stored count is one more than the number of slots, so m is the slot count and entries
      // are numbered from 1.
      int m = in.readUnsignedShort() - 1;
      if (log != null)
        log.println("Pool size: " + m);
      for (int n = 0; n < m; n++)
      {
        ConstantPoolEntry entry = readPoolEntry(in, n + 1);
        if (log != null)
          log.println("Entry " + (n + 1) + ": " + entry);
        addPoolEntry(entry);
        if (((entry instanceof LongConstant2)) || ((entry instanceof DoubleConstant2)))
        {
          // long and double constants occupy two pool slots
          addPoolEntry(entry);
          // The second addPoolEntry left the tag on the upper slot; the decrement points it back
          // at the first slot, and n++ keeps the loop in step. Example: a long read as entry 5
          // takes slots 5 and 6, keeps tag 5, and reading resumes at entry 7.
          entry.tag--;
          n++;
        }
      }
      this.poolCount = m;
      // Mode 1 stops after the pool, which stays readable through getPoolEntries and the index
      // accessors while classInfo remains null from reset(null).
      if (mode == 1)
        return null;
      ClassFile classFile = createNodes ? new ClassNode() : new ClassFile();
      this.classInfo = classFile;
      classFile.accessFlags = in.readShort();
      // this_class names a class constant whose index points at the UTF-8 entry holding the class
      // name.
      classFile.name = utf8At(((ClassConstant)poolEntryAt(in.readShort())).index);
      int i1 = in.readShort();
      // A super index of 0 means no superclass, and superName is left unset.
      if (i1 >= 1)
        classFile.superName = utf8At(((ClassConstant)poolEntryAt(i1)).index);
      int i2 = in.readShort();
      for (int i3 = 0; i3 < i2; i3++)
      {
        int i4 = in.readShort();
        classFile.addInterface(classNameAt(i4));
      }
      short s1 = in.readShort();
      for (int i5 = 0; i5 < s1; i5++)
        classFile.addField(readField(in, mode));
      short s2 = in.readShort();
      for (int i6 = 0; i6 < s2; i6++)
        classFile.addMethod(readMethod(in, createNodes));
      short s3 = in.readShort();
      for (int i7 = 0; i7 < s3; i7++)
        classFile.addAttribute(readAttribute(in));
      return classFile;
    } catch (ClassFormatError error) {
      error.printStackTrace();
      throw new ClassFormatError(source + ": " + error.getMessage());
    }
  }

  /**
   * The pool index is 1-based, so slot index - 1 is read; an entry of another kind becomes a
   * ClassFormatError naming the class actually found.
   */
  public InterfaceMethodRef interfaceMethodRefAt(int index)
  {
    try
    {
      return (InterfaceMethodRef)this.poolEntries[(index - 1)];
    }
    catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not a interface method entry");
    }
  }

  public NameAndTypeEntry nameAndTypeAt(int index)
  {
    try
    {
      return (NameAndTypeEntry)this.poolEntries[(index - 1)];
    }
    catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not a name and type entry");
    }
  }

  /**
   * A name's UTF-8 entry caches its class constant's pool index in endIndex, where 0 means none
   * has been added yet. Names whose last character is ']' are rejected.
   */
  public short addClassEntry(ByteString className)
  {
    if (className.charAt(className.getLength() - 1) == ']')
      throw new IllegalArgumentException("Invalid classname: '" + className + "'");
    Utf8Entry utf8Entry = internUtf8Entry(className);
    if (utf8Entry.endIndex > 0)
      return utf8Entry.endIndex;
    // The class constant is built from the UTF-8 entry's pool index; addPoolEntry then sets its
    // tag to its own index, which is cached and returned.
    ClassConstant classConstant = new ClassConstant(utf8Entry.tag);
    addPoolEntry(classConstant);
    return utf8Entry.endIndex = classConstant.tag;
  }

  /**
   * Works like addClassEntry but caches the string constant's index in startIndex, so one UTF-8
   * entry can back both a class and a string constant.
   */
  public short addStringEntry(ByteString value)
  {
    Utf8Entry utf8Entry = internUtf8Entry(value);
    if (utf8Entry.startIndex > 0)
      return utf8Entry.startIndex;
    StringConstant stringConstant = new StringConstant(utf8Entry.tag);
    addPoolEntry(stringConstant);
    return utf8Entry.startIndex = stringConstant.tag;
  }

  /**
   * Resolves the class and name-and-type indexes first, which may add entries, then returns an
   * earlier method constant with both indexes equal. Example: a second call with the same three
   * strings returns the first call's index and adds no slot.
   */
  public short addMethodRefEntry(ByteString className, ByteString name, ByteString descriptor)
  {
    short s1 = addClassEntry(className);
    short s2 = addNameAndTypeEntry(name, descriptor);
    for (int i = this.methodRefCacheCount - 1; i >= 0; i--)
    {
      MethodConstant cached = this.methodRefCache[i];
      if ((cached.classIndex == s1) && (cached.nameAndTypeIndex == s2))
        return this.methodRefCache[i].tag;
    }
    MethodConstant ref;
    // Once the reuse index reaches the number of allocated objects, a new MethodConstant is
    // created, doubling the array when full; reused objects get fresh indexes and a fresh tag
    // below.
    if (this.methodRefPoolIndex >= this.methodRefPoolCapacity)
    {
      if (this.methodRefPoolCapacity >= this.methodRefPool.length)
      {
        MethodConstant[] grown = new MethodConstant[2 * this.methodRefPool.length];
        System.arraycopy(this.methodRefPool, 0, grown, 0, this.methodRefPoolCapacity);
        this.methodRefPool = grown;
      }
      ref = this.methodRefPool[(this.methodRefPoolIndex++)] = new MethodConstant();
      this.methodRefPoolCapacity += 1;
    }
    else
    {
      ref = this.methodRefPool[(this.methodRefPoolIndex++)];
    }
    ref.classIndex = s1;
    ref.nameAndTypeIndex = s2;
    short s3 = addPoolEntry(ref);
    if (this.methodRefCacheCount >= this.methodRefCache.length)
    {
      MethodConstant[] arrayOfMethodConstant = new MethodConstant[2 * this.methodRefCache.length];
      System.arraycopy(this.methodRefCache, 0, arrayOfMethodConstant, 0, this.methodRefCacheCount);
      this.methodRefCache = arrayOfMethodConstant;
    }
    this.methodRefCache[(this.methodRefCacheCount++)] = ref;
    return s3;
  }

  /**
   * Same scheme as addMethodRefEntry, with field constants and their own cache and recycling pool.
   */
  public short addFieldRefEntry(ByteString className, ByteString name, ByteString descriptor)
  {
    short s1 = addClassEntry(className);
    short s2 = addNameAndTypeEntry(name, descriptor);
    for (int i = this.fieldRefCacheCount - 1; i >= 0; i--)
    {
      FieldConstant cached = this.fieldRefCache[i];
      if ((cached.classIndex == s1) && (cached.nameAndTypeIndex == s2))
        return this.fieldRefCache[i].tag;
    }
    FieldConstant ref;
    if (this.fieldRefPoolIndex >= this.fieldRefPoolCapacity)
    {
      if (this.fieldRefPoolCapacity >= this.fieldRefPool.length)
      {
        FieldConstant[] grown = new FieldConstant[2 * this.fieldRefPool.length];
        System.arraycopy(this.fieldRefPool, 0, grown, 0, this.fieldRefPoolCapacity);
        this.fieldRefPool = grown;
      }
      ref = this.fieldRefPool[(this.fieldRefPoolIndex++)] = new FieldConstant();
      this.fieldRefPoolCapacity += 1;
    }
    else
    {
      ref = this.fieldRefPool[(this.fieldRefPoolIndex++)];
    }
    ref.classIndex = s1;
    ref.nameAndTypeIndex = s2;
    addPoolEntry(ref);
    if (this.fieldRefCacheCount >= this.fieldRefCache.length)
    {
      FieldConstant[] arrayOfFieldConstant = new FieldConstant[2 * this.fieldRefCache.length];
      System.arraycopy(this.fieldRefCache, 0, arrayOfFieldConstant, 0, this.fieldRefCacheCount);
      this.fieldRefCache = arrayOfFieldConstant;
    }
    this.fieldRefCache[(this.fieldRefCacheCount++)] = ref;
    return ref.tag;
  }

  /**
   * Appends to the next free slot and stamps the entry's tag with its 1-based index, the new
   * poolCount. Example: with 3 slots used, the entry goes into slot 3 and gets index 4.
   */
  public short addPoolEntry(ConstantPoolEntry entry)
  {
    if (this.poolCount >= this.poolEntries.length)
    {
      ConstantPoolEntry[] grown = new ConstantPoolEntry[2 * this.poolEntries.length];
      System.arraycopy(this.poolEntries, 0, grown, 0, this.poolCount);
      this.poolEntries = grown;
    }
    this.poolEntries[(this.poolCount++)] = entry;
    short s = (short)this.poolCount;
    entry.tag = s;
    return s;
  }

  /**
   * The pool keeps growing while the body is written, because fields, methods and attributes
   * receive this codec and call its add methods.
   */
  public void writeClass(ExpandingOutputStream out)
    throws IOException, CompilationException
  {
    this.thisClassIndex = addClassEntry(this.classInfo.name);
    this.superClassIndex = addClassEntry(this.classInfo.superName);
    // Magic value, then the version pair in class-file order, minor before major.
    out.writeInt(-889275714);
    out.writeShort(3);
    out.writeShort(45);
    // the body is buffered so the constant pool can be completed first
    ExpandingOutputStream body = new ExpandingOutputStream();
    body.writeShort(this.classInfo.accessFlags);
    out.getPosition();
    short[] arrayOfShort = new short[this.classInfo.interfaceCount];
    for (int i = 0; i < arrayOfShort.length; i++)
      arrayOfShort[i] = addClassEntry(this.classInfo.interfaces[i]);
    body.writeShort(this.thisClassIndex);
    body.writeShort(this.superClassIndex);
    body.writeShort((short)arrayOfShort.length);
    for (int i = 0; i < arrayOfShort.length; i++)
      body.writeShort(arrayOfShort[i]);
    writeFields(body);
    writeMethods(body);
    // The count includes one extra SourceFile attribute when sourceFile is set; that attribute's
    // body is a single 2-byte UTF-8 index, hence the length 2.
    int i = this.classInfo.attributes == null ? 0 : (short)this.classInfo.attributeCount;
    if (this.classInfo.sourceFile != null)
      i++;
    body.writeShort(i);
    if (this.classInfo.sourceFile != null)
    {
      body.writeShort(addUtf8(new ByteString("SourceFile")));
      body.writeInt(2);
      body.writeShort(addUtf8(this.classInfo.sourceFile));
    }
    if (this.classInfo.attributes != null)
      for (int j = 0; j < this.classInfo.attributeCount; j++)
        this.classInfo.attributes[j].write(this, body);
    out.getPosition();
    // The pool goes out only after the whole body is built, so it includes every entry the body
    // added. The count is poolCount + 1 because the format counts from 1, and j++ skips a long's
    // or double's second slot so each is written once.
    out.writeShort(this.poolCount + 1);
    for (int j = 0; j < this.poolCount; j++)
    {
      ConstantPoolEntry entry = this.poolEntries[j];
      entry.writeTo(out);
      if (((entry instanceof LongConstant2)) || ((entry instanceof DoubleConstant2)))
        j++;
    }
    ByteString bodyBytes = body.toByteString();
    out.write(bodyBytes.data, bodyBytes.offset, bodyBytes.length);
  }

  /**
   * The four known names go to parsers that consume the attribute body from the stream themselves,
   * without using the length just read; any other attribute is kept as raw bytes in a BinaryEntry.
   */
  public Attribute readAttribute(DataInputStream in)
    throws IOException
  {
    ByteString name = utf8At(in.readShort());
    int i = in.readInt();
    if (name.equals(codeName))
      return new SerializedNode(this, in);
    if (name.equals(lineNumberTableName))
      return new LineNumberTableAttribute(in);
    if (name.equals(MethodInfo.exceptionsAttrName))
      return new StringArrayEntry(this, in);
    if (name.equals(FieldInfo.constantValueAttrName))
    {
      Object value = FieldInfo.readConstantValue(this, in.readShort());
      return new ConstantValueAttribute(FieldInfo.constantValueAttrName, value);
    }
    // The length is read as a signed int, so lengths above Integer.MAX_VALUE arrive negative and
    // are rejected here.
    if (i < 0)
      throw new IOException("Illegal attribute length " + i + " for attribute " + name);
    byte[] arrayOfByte;
    try
    {
      arrayOfByte = readBytes(in, i);
    } catch (EOFException e) {
      throw new EOFException("EOF while reading " + i + " long attribute " + name);
    }
    return new BinaryEntry(name, arrayOfByte);
  }

  /**
   * Example: a length of 150000 is read as blocks of 65536, 65536 and 18928 bytes.
   */
  private static byte[] readBytes(DataInputStream in, int length)
    throws IOException
  {
    int blockSize = 65536;
    if (length <= blockSize)
    {
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      return bytes;
    }
    // larger attributes are read in blocks so memory grows only with the data actually present
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(blockSize);
    byte[] block = new byte[blockSize];
    int remaining = length;
    while (remaining > 0)
    {
      int n = Math.min(remaining, blockSize);
      in.readFully(block, 0, n);
      buffer.write(block, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  public ClassFile getClassInfo()
  {
    return this.classInfo;
  }

  /**
   * Scans the slots in pool order and returns the first class constant whose name starts with
   * prefix, or null if none does.
   */
  public ByteString findClassName(ByteString prefix) {
    for (int i = 0; i < this.poolCount; i++)
      if ((this.poolEntries[i] instanceof ClassConstant))
      {
        ByteString className = utf8At(((ClassConstant)this.poolEntries[i]).index);
        if (className.startsWith(prefix))
          return className;
      }
    return null;
  }

  public short addLong(long value) {
    // a long fills two slots; the 0-based index of its second slot is its pool index
    for (int i = this.poolCount - 1; i >= 0; i--)
      if (((this.poolEntries[i] instanceof LongConstant2)) && (((LongConstant2)this.poolEntries[i]).value == value))
        return (short)i;
    // When no match is found, adding the object twice claims both slots and the decrement moves
    // the tag back to the first. Example: with 3 slots used, the long takes indexes 4 and 5 and
    // returns 4.
    LongConstant2 constant = new LongConstant2(value);
    addPoolEntry(constant);
    addPoolEntry(constant);
    constant.tag--;
    return constant.tag;
  }

  /**
   * Interface method refs have no cache: the whole pool is scanned newest first, and a match in
   * slot i is pool index i + 1.
   */
  public short addInterfaceMethodRefEntry(ByteString className, ByteString name, ByteString descriptor)
  {
    short s1 = addClassEntry(className);
    short s2 = addNameAndTypeEntry(name, descriptor);
    for (int i = this.poolCount - 1; i >= 0; i--) {
      if ((this.poolEntries[i] instanceof InterfaceMethodRef))
      {
        InterfaceMethodRef ref = (InterfaceMethodRef)this.poolEntries[i];
        if ((ref.classIndex == s1) && (ref.nameAndTypeIndex == s2))
          return (short)(i + 1);
      }
    }
    return addPoolEntry(new InterfaceMethodRef(s1, s2));
  }

  /**
   * Checks the name and, for a descriptor that does not start with '(', the field type, turning
   * ClassFormatException into IllegalArgumentException before any entry is added; then interns
   * both strings and reuses a cached pair with the same two indexes.
   */
  private short addNameAndTypeEntry(ByteString name, ByteString descriptor)
  {
    try {
      NameAndTypeEntry.checkName(name);
      if (descriptor.charAt(0) != '(')
        NameAndTypeEntry.skipType(descriptor, 0, true);
    } catch (ClassFormatException e) {
      throw new IllegalArgumentException("Invalid type: " + e.getMessage());
    }
    NameAndTypeEntry entry;
    short i = addUtf8(name);
    short j = addUtf8(descriptor);
    for (int k = this.nameAndTypeCacheCount - 1; k >= 0; k--) {
      entry = this.nameAndTypeCache[k];
      if ((entry.nameIndex == i) && (entry.descriptorIndex == j))
        return this.nameAndTypeCache[k].tag;
    }
    if (this.nameAndTypePoolIndex >= this.nameAndTypePoolCapacity) {
      if (this.nameAndTypePoolCapacity >= this.nameAndTypePool.length) {
        NameAndTypeEntry[] arrayOfNameAndTypeEntry = new NameAndTypeEntry[2 * this.nameAndTypePool.length];
        System.arraycopy(this.nameAndTypePool, 0, arrayOfNameAndTypeEntry, 0, this.nameAndTypePoolCapacity);
        this.nameAndTypePool = arrayOfNameAndTypeEntry;
      }
      entry = this.nameAndTypePool[(this.nameAndTypePoolIndex++)] = new NameAndTypeEntry();
      this.nameAndTypePoolCapacity += 1;
    } else {
      entry = this.nameAndTypePool[(this.nameAndTypePoolIndex++)];
    }
    entry.nameIndex = i;
    entry.descriptorIndex = j;
    addPoolEntry(entry);
    if (this.nameAndTypeCacheCount >= this.nameAndTypeCache.length) {
      NameAndTypeEntry[] arrayOfNameAndTypeEntry = new NameAndTypeEntry[2 * this.nameAndTypeCache.length];
      System.arraycopy(this.nameAndTypeCache, 0, arrayOfNameAndTypeEntry, 0, this.nameAndTypeCacheCount);
      this.nameAndTypeCache = arrayOfNameAndTypeEntry;
    }
    this.nameAndTypeCache[(this.nameAndTypeCacheCount++)] = entry;
    return entry.tag;
  }

  /**
   * Returns the pool index of the interned UTF-8 entry; a new entry is added only for a string not
   * yet in the table.
   */
  public short addUtf8(ByteString value) {
    Utf8Entry utf8Entry = internUtf8Entry(value);
    return utf8Entry.tag;
  }

  /**
   * Scans the pool backward for an equal int constant and returns slot i + 1; otherwise appends a
   * new single-slot entry.
   */
  public short addInteger(int value) {
    for (int i = this.poolCount - 1; i >= 0; i--)
      if (((this.poolEntries[i] instanceof IntConstant2)) && (((IntConstant2)this.poolEntries[i]).value == value))
        return (short)(i + 1);
    IntConstant2 constant = new IntConstant2(value);
    return addPoolEntry(constant);
  }

  /**
   * Same as addInteger for floats, compared with ==.
   */
  public short addFloat(float value) {
    for (int i = this.poolCount - 1; i >= 0; i--)
      if (((this.poolEntries[i] instanceof FloatConstant2)) && (((FloatConstant2)this.poolEntries[i]).value == value))
        return (short)(i + 1);
    FloatConstant2 constant = new FloatConstant2(value);
    return addPoolEntry(constant);
  }

  public short addDouble(double value) {
    // a double fills two slots; the 0-based index of its second slot is its pool index
    for (int i = this.poolCount - 1; i >= 0; i--)
      if (((this.poolEntries[i] instanceof DoubleConstant2)) && (((DoubleConstant2)this.poolEntries[i]).value == value))
        return (short)i;
    // Claims two slots and moves the tag back to the first, as in addLong.
    DoubleConstant2 constant = new DoubleConstant2(value);
    addPoolEntry(constant);
    addPoolEntry(constant);
    constant.tag--;
    return constant.tag;
  }

  /**
   * Returns the live backing array, which is longer than poolCount; slots beyond poolCount may
   * hold entries from before the last reset, or null.
   */
  public ConstantPoolEntry[] getPoolEntries() {
    return this.poolEntries;
  }

  public int getPoolCount() {
    return this.poolCount;
  }

  /**
   * Writes the field count, then lets each FieldInfo write itself with this codec so it can add
   * pool entries; a null array writes a count of 0.
   */
  public void writeFields(ExpandingOutputStream out)
    throws IOException, CompilationException {
    if (this.classInfo.fields != null) {
      out.writeShort((short)this.classInfo.fieldCount);
      for (int i = 0; i < this.classInfo.fieldCount; i++)
        this.classInfo.fields[i].write(this, out);
    } else {
      out.writeShort(0);
    }
  }

  /**
   * Same as writeFields for methods.
   */
  public void writeMethods(ExpandingOutputStream out)
    throws IOException, CompilationException {
    if (this.classInfo.methods != null) {
      out.writeShort((short)this.classInfo.methodCount);
      for (int i = 0; i < this.classInfo.methodCount; i++)
        this.classInfo.methods[i].write(this, out);
    } else {
      out.writeShort(0);
    }
  }

  /**
   * Resolves a class constant to the UTF-8 string of its name.
   */
  public ByteString classNameAt(int index) {
    try {
      return utf8At(((ClassConstant)this.poolEntries[(index - 1)]).index);
    } catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not a class entry");
    }
  }

  public MethodConstant methodRefAt(int index) {
    try {
      return (MethodConstant)this.poolEntries[(index - 1)];
    } catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not a method entry");
    }
  }

  public FieldConstant fieldRefAt(int index) {
    try {
      return (FieldConstant)this.poolEntries[(index - 1)];
    } catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not a field entry");
    }
  }

  /**
   * Rewinds every counter so the pool, the caches and the recycling arrays fill from the start
   * again, keeping allocated objects and capacities for reuse. The buckets are cleared so
   * interning cannot find entries from the previous class.
   */
  public void reset(ClassFile classFile) {
    this.classInfo = classFile;
    this.nameAndTypeCacheCount = 0;
    this.fieldRefPoolIndex = (this.nameAndTypePoolIndex = 0);
    this.fieldRefPoolIndex = (this.methodRefPoolIndex = 0);
    this.methodRefCacheCount = (this.fieldRefCacheCount = 0);
    this.thisClassIndex = (this.superClassIndex = (short)(this.poolCount = 0));
    for (int i = 0; i < 32; ++i) {
      this.utf8Buckets[i] = null;
    }
    this.utf8PoolCount = 0;
  }

  /**
   * Only an index outside the array becomes a ClassFormatError; for example, index 0 maps to slot
   * -1 and fails this way.
   */
  public ConstantPoolEntry poolEntryAt(int index) {
    try {
      return this.poolEntries[(index - 1)];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ClassFormatError("Illegal constant pool index: " + index);
    }
  }

  /**
   * Both an entry of another kind and an index outside the array become a ClassFormatError.
   */
  public ByteString utf8At(int index)
  {
    try {
      return ((Utf8Entry)this.poolEntries[(index - 1)]).getString();
    }
    catch (ClassCastException e) {
      throw new ClassFormatError("Pool entry " + index + " contained a " + this.poolEntries[(index - 1)].getClass().getName() + ", not an UTF8 entry");
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new ClassFormatError("Invalid constant pool index: " + index);
    }
  }

  /**
   * The tag byte selects the kind, and each kind reads its fixed payload of values or pool
   * indexes. A UTF-8 payload is an unsigned 2-byte length followed by that many bytes, stored with
   * its hash. Unknown tags throw with the 1-based entry number.
   */
  public static ConstantPoolEntry readPoolEntry(DataInputStream in, int index)
    throws IOException {
    byte c = in.readByte();
    switch (c) {
    case 1:
      byte[] arrayOfByte = new byte[in.readUnsignedShort()];
      in.readFully(arrayOfByte);
      ByteString value = new ByteString(arrayOfByte);
      return new Utf8Entry(value, value.hashCode());
    case 3:
      return new IntConstant2(in.readInt());
    case 4:
      return new FloatConstant2(in.readFloat());
    case 5:
      return new LongConstant2(in.readLong());
    case 6:
      return new DoubleConstant2(in.readDouble());
    case 7:
      return new ClassConstant(in.readShort());
    case 8:
      return new StringConstant(in.readShort());
    case 9:
      return new FieldConstant(in.readShort(), in.readShort());
    case 10:
      return new MethodConstant(in.readShort(), in.readShort());
    case 11:
      return new InterfaceMethodRef(in.readShort(), in.readShort());
    case 12:
      return new NameAndTypeEntry(in.readShort(), in.readShort());
    }

    throw new IOException("Unsupported pool entry type (nr " + index + "): " + c);
  }

  /**
   * Finds value in its bucket chain, or takes a recycled Utf8Entry, appends it to the pool and
   * links it into the chain in hash order. Example: a hash of 37 selects bucket 37 & 31 = 5.
   */
  private Utf8Entry internUtf8Entry(ByteString value)
  {
    int i = value.hashCode();
    int j = i & (this.utf8Buckets.length - 1);
    Utf8Entry current = this.utf8Buckets[j];
    Utf8Entry previous = null;
    // bucket chains are kept sorted by hash
    while (current != null)
    {
      // Nodes with a smaller hash are passed; a larger hash ends the search, since no equal hash
      // can follow in a sorted chain.
      if (current.hash < i)
      {
        previous = current;
        current = current.nextEntry;
        continue;
      }
      if (current.hash != i)
        break;
      // Within the run of equal hashes the strings are compared; previous ends on the last node of
      // the run, so a new entry is linked after it and the order holds.
      do
      {
        previous = current;
        if ((current.string == value) || (current.string.equals(value)))
          return current;
        current = current.nextEntry;
      }
      while ((current != null) && (current.hash == i));
    }
    Utf8Entry created;
    if (this.utf8PoolCount >= this.utf8PoolCapacity) {
      if (this.utf8PoolCapacity >= this.utf8Pool.length)
      {
        Utf8Entry[] arrayOfUtf8Entry = new Utf8Entry[2 * this.utf8Pool.length];
        System.arraycopy(this.utf8Pool, 0, arrayOfUtf8Entry, 0, this.utf8PoolCapacity);
        this.utf8Pool = arrayOfUtf8Entry;
      }
      created = this.utf8Pool[(this.utf8PoolCount++)] = new Utf8Entry();
      this.utf8PoolCapacity += 1;
    }
    else {
      created = this.utf8Pool[(this.utf8PoolCount++)];
    }
    created.string = value;
    created.hash = i;
    // A recycled entry must lose its cached constant indexes, or addClassEntry and addStringEntry
    // would return indexes left from an earlier class.
    created.startIndex = 0;
    created.endIndex = 0;
    addPoolEntry(created);

    // previous stays null when the chain is empty or its first node has a larger hash, so the new
    // entry becomes the head.
    if (previous == null) {
      if (this.utf8Buckets[j] == null) {
        this.utf8Buckets[j] = created;
        created.nextEntry = null;
      } else {
        created.nextEntry = this.utf8Buckets[j];
        this.utf8Buckets[j] = created;
      }
    } else {
      created.nextEntry = previous.nextEntry;
      previous.nextEntry = created;
    }

    return created;
  }

  /**
   * Entries loaded by readClass pass only through addPoolEntry and never reach the buckets; this
   * rebuilds the chains from every Utf8Entry in the pool, ordered by string hash, so later add
   * calls find them.
   */
  public void rehashUtf8Entries()
  {
    for (int i = 0; i < 32; i++) {
      this.utf8Buckets[i] = null;
    }
    for (int i = 0; i < this.poolCount; i++)
      if ((this.poolEntries[i] instanceof Utf8Entry)) {
        Utf8Entry entry = (Utf8Entry)this.poolEntries[i];
        entry.nextEntry = null;
        int j = entry.getString().hashCode();
        int k = j & (this.utf8Buckets.length - 1);
        Utf8Entry current = this.utf8Buckets[k];
        Utf8Entry previous = null;
        for (;
          (current != null) && (current.string.hashCode() < j);
          current = current.nextEntry)
          previous = current;
        // The entry is linked in before the first node whose hash is not smaller, or at the end of
        // the chain if there is none.
        if (current != null)
          entry.nextEntry = current;
        if (previous == null)
          this.utf8Buckets[k] = entry;
        else
          previous.nextEntry = entry;
      }
    // Records each class constant's pool index in its name entry's endIndex, so addClassEntry
    // reuses it; only class constants are recorded this way.
    for (int i = 0; i < this.poolCount; i++)
      if ((this.poolEntries[i] instanceof ClassConstant)) {
        ClassConstant classConstant = (ClassConstant)this.poolEntries[i];
        Utf8Entry nameEntry = (Utf8Entry)this.poolEntries[(classConstant.index - 1)];
        nameEntry.endIndex = (short)(i + 1);
      }
  }
}
