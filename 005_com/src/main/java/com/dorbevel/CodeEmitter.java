/*
 * Writes JVM bytecode for one method body into a shared byte stream while tracking the
 * operand-stack depth, the peak stack and the local-slot count that the method's Code attribute
 * will need. Most emit methods write an opcode, take any constant-pool index from the
 * ClassFileWriter, then adjust stackDepth by the instruction's net effect, so the depth follows
 * the stack as the instructions run in order. Branch and goto emitters return the position of
 * their 16-bit operand so callers can patch targets, and all positions are counted from where the
 * stream stood at construction. The raw write methods bypass this tracking, so callers must adjust
 * the depth themselves.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodeEmitter
  extends OutputStream {
  /**
   * Class, member and descriptor names are kept in the slash-separated internal form the class
   * file format uses.
   */
  static final ByteString JAVA_LANG_CLASS = new ByteString("java/lang/Class");
  static final ByteString GET_NAME = new ByteString("getName");
  static final ByteString GET_NAME_DESCRIPTOR = new ByteString("()Ljava/lang/String;");
  static final ByteString CONSTRUCTOR_NAME = new ByteString("<init>");
  public static final ByteString OBJECT_CLASS = new ByteString("java/lang/Object");
  static final ByteString NUMBER_CLASS = new ByteString("java/lang/Number");
  /**
   * The stream may already hold bytes before this method's code, which is why codeStart is
   * recorded.
   */
  protected ExpandableByteStream code;
  protected ClassFileWriter constantPool;
  /**
   * Only ever raised, through setMaxLocals, and stored through a short cast.
   */
  protected int maxLocals;
  /**
   * Peak of stackDepth, updated only by growStack.
   */
  protected int maxStack;
  /**
   * Stream position at construction; getCodeLength and the returned branch operand positions are
   * measured from here.
   */
  protected int codeStart;
  /**
   * Current depth in words; long and double values count as two.
   */
  protected int stackDepth;
  protected List attributes;
  protected int[] labelOffsets;
  protected int labelCount;

  public CodeEmitter(ExpandableByteStream paramExpandableByteStream, ClassFileWriter paramClassFileWriter) {
    this.code = paramExpandableByteStream;
    this.constantPool = paramClassFileWriter;
    this.codeStart = paramExpandableByteStream.getCount();
  }

  /**
   * The list is created on first use, so an emitter without attributes allocates none.
   */
  public void addAttribute(MemberDescriptor paramMemberDescriptor) {
    if (this.attributes == null)
      this.attributes = new ArrayList();
    this.attributes.add(paramMemberDescriptor);
  }

  /**
   * Until the first addAttribute this returns the shared immutable empty list, so callers must not
   * add to the result.
   */
  public List getAttributes() {
    if (this.attributes == null)
      return Collections.EMPTY_LIST;
    return this.attributes;
  }

  public ClassFileWriter getConstantPool() {
    return this.constantPool;
  }

  /**
   * Pushes local slot paramInt as a reference: aload_0 to aload_3 for slots 0 to 3, aload with a
   * one-byte index up to 255, and wide aload with a two-byte index above that. maxLocals is raised
   * first so it covers the slot read; slot 7 emits aload 7 and makes maxLocals at least 8.
   */
  public void loadReference(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt)
      setMaxLocals(paramInt + 1);
    if (paramInt == 0) {
      this.code.write(42);
    } else if (paramInt == 1) {
      this.code.write(43);
    } else if (paramInt == 2) {
      this.code.write(44);
    } else if (paramInt == 3) {
      this.code.write(45);
    } else {
      // indices above 255 need the wide prefix and a two-byte operand
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(25);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    growStack(1);
  }

  /**
   * Same encoding as loadReference with astore_0 to astore_3, astore and wide astore; pops one
   * word.
   */
  public void storeReference(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt)
      setMaxLocals(paramInt + 1);
    if (paramInt == 0) {
      this.code.write(75);
    } else if (paramInt == 1) {
      this.code.write(76);
    } else if (paramInt == 2) {
      this.code.write(77);
    } else if (paramInt == 3) {
      this.code.write(78);
    } else {
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(58);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    shrinkStack(1);
  }

  /**
   * aaload pops the array and the index and pushes the element, a net loss of one word.
   */
  public void arrayLoad()
    throws IOException {
    this.code.write(50);
    shrinkStack(1);
  }

  /**
   * Same encoding as loadReference with iload_0 to iload_3 and iload.
   */
  public void loadInt(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt)
      setMaxLocals(paramInt + 1);
    if (paramInt == 0) {
      this.code.write(26);
    } else if (paramInt == 1) {
      this.code.write(27);
    } else if (paramInt == 2) {
      this.code.write(28);
    } else if (paramInt == 3) {
      this.code.write(29);
    } else {
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(21);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    growStack(1);
  }

  /**
   * A long fills slots n and n+1, so maxLocals must reach n+2; loadLong(3) emits lload_3, raises
   * maxLocals to 5 and grows the stack by two words.
   */
  public void loadLong(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt + 1)
      setMaxLocals(paramInt + 2);
    if (paramInt == 0) {
      this.code.write(30);
    } else if (paramInt == 1) {
      this.code.write(31);
    } else if (paramInt == 2) {
      this.code.write(32);
    } else if (paramInt == 3) {
      this.code.write(33);
    } else {
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(22);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    growStack(2);
  }

  /**
   * Same two-slot rule as loadLong, using dload_0 to dload_3 and dload.
   */
  public void loadDouble(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt + 1)
      setMaxLocals(paramInt + 2);
    if (paramInt == 0) {
      this.code.write(38);
    } else if (paramInt == 1) {
      this.code.write(39);
    } else if (paramInt == 2) {
      this.code.write(40);
    } else if (paramInt == 3) {
      this.code.write(41);
    } else {
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(24);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    growStack(2);
  }

  /**
   * One-slot load using fload_0 to fload_3 and fload.
   */
  public void loadFloat(int paramInt)
    throws IOException {
    if (this.maxLocals <= paramInt)
      setMaxLocals(paramInt + 1);
    if (paramInt == 0) {
      this.code.write(34);
    } else if (paramInt == 1) {
      this.code.write(35);
    } else if (paramInt == 2) {
      this.code.write(36);
    } else if (paramInt == 3) {
      this.code.write(37);
    } else {
      if (paramInt >= 256)
        this.code.write(196);
      this.code.write(23);
      if (paramInt >= 256)
        this.code.writeShort(paramInt);
      else
        this.code.write((byte)paramInt);
    }
    growStack(1);
  }

  /**
   * Pushes local slot paramInt as an object: references load directly, and each primitive is
   * wrapped by new, dup, the load and the wrapper constructor, leaving the new object on the
   * stack. For int: new, dup and iload give three words; invokeSpecial with one argument word plus
   * the receiver removes two, leaving one. Primitive classes with no branch here, such as void,
   * throw RuntimeException.
   */
  public void loadBoxed(int paramInt, Class paramClass)
    throws IOException {
    if (!paramClass.isPrimitive()) {
      loadReference(paramInt);
    } else {
      if (paramClass == Integer.TYPE) {
        newObject(new ByteString("java/lang/Integer"));
        dup();
        loadInt(paramInt);
        invokeSpecial(new ByteString("java/lang/Integer"), CONSTRUCTOR_NAME, new ByteString("(I)V"), 1);
      } else if (paramClass == Byte.TYPE) {
        newObject(new ByteString("java/lang/Byte"));
        dup();
        loadInt(paramInt);
        // i2b
        write(145);

        invokeSpecial(new ByteString("java/lang/Byte"), CONSTRUCTOR_NAME, new ByteString("(B)V"), 1);
      } else if (paramClass == Short.TYPE) {
        newObject(new ByteString("java/lang/Short"));
        dup();
        loadInt(paramInt);
        // i2s
        write(147);

        invokeSpecial(new ByteString("java/lang/Short"), CONSTRUCTOR_NAME, new ByteString("(S)V"), 1);
      } else if (paramClass == Character.TYPE) {
        newObject(new ByteString("java/lang/Character"));
        dup();
        loadInt(paramInt);
        // i2c
        write(146);

        invokeSpecial(new ByteString("java/lang/Character"), CONSTRUCTOR_NAME, new ByteString("(C)V"), 1);
      } else if (paramClass == Long.TYPE) {
        newObject(new ByteString("java/lang/Long"));
        dup();
        loadLong(paramInt);
        // The long argument is two words, so 2 is passed and the depth ends one word above where
        // it began.
        invokeSpecial(new ByteString("java/lang/Long"), CONSTRUCTOR_NAME, new ByteString("(J)V"), 2);
        if (this.maxLocals <= paramInt + 1)
          setMaxLocals(paramInt + 2);
      } else if (paramClass == Double.TYPE) {
        newObject(new ByteString("java/lang/Double"));
        dup();
        loadDouble(paramInt);
        invokeSpecial(new ByteString("java/lang/Double"), CONSTRUCTOR_NAME, new ByteString("(D)V"), 2);
        if (this.maxLocals <= paramInt + 1)
          setMaxLocals(paramInt + 2);
      } else if (paramClass == Float.TYPE) {
        newObject(new ByteString("java/lang/Float"));
        dup();
        loadFloat(paramInt);
        invokeSpecial(new ByteString("java/lang/Float"), CONSTRUCTOR_NAME, new ByteString("(F)V"), 1);
      } else if (paramClass == Long.TYPE) {
        newObject(new ByteString("java/lang/Short"));
        dup();
        loadInt(paramInt);
        write(147);
        invokeSpecial(new ByteString("java/lang/Short"), CONSTRUCTOR_NAME, new ByteString("(S)V"), 1);
      } else {
        if (paramClass == Boolean.TYPE) {
          // ifeq jumps over the TRUE branch to the FALSE load
          loadInt(paramInt);
          // Offset 9 spans this three-byte ifeq, the three-byte getstatic and the three-byte goto,
          // landing on the FALSE getstatic; emitBranch also pops the tested int.
          emitBranch(153, 9, false);
          getStaticField(new ByteString("java/lang/Boolean"), new ByteString("TRUE"), new ByteString("Ljava/lang/Boolean;"), false);

          // Offset 6 skips this goto and the following getstatic, landing just after the FALSE
          // load.
          emitGoto(6);

          getStaticField(new ByteString("java/lang/Boolean"), new ByteString("FALSE"), new ByteString("Ljava/lang/Boolean;"), false);
          // only one of the two loads runs, so a single word remains
          shrinkStack(1);

        } else {
          throw new RuntimeException("Unsupported conversion: " + paramClass);
        }
      }
      if (this.maxLocals <= paramInt)
        setMaxLocals(paramInt + 1);
    }
  }

  /**
   * Converts the Object on top of the stack to paramClass: void discards it, reference types get a
   * checkcast on the name with dots turned to slashes (java.util.List becomes java/util/List), and
   * primitives are cast to Number, Character or Boolean and then unboxed with the matching value
   * method. The last invokeVirtual argument is words popped minus words pushed, receiver excluded:
   * intValue passes -1, which the receiver increment brings to 0, so the depth is unchanged;
   * longValue passes -2 and the depth rises by one.
   */
  public void convertToType(Class paramClass)
    throws IOException {
    if (paramClass == Void.TYPE) {
      pop();
    } else if (!paramClass.isPrimitive()) {
      checkCast(new ByteString(paramClass.getName()).replaceChar('.', '/'));
    } else if (paramClass == Integer.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("intValue"), new ByteString("()I"), -1);
    } else if (paramClass == Byte.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("byteValue"), new ByteString("()B"), -1);
    } else if (paramClass == Short.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("shortValue"), new ByteString("()S"), -1);
    } else if (paramClass == Character.TYPE) {
      checkCast(new ByteString("java/lang/Character"));
      invokeVirtual(new ByteString("java/lang/Character"), new ByteString("charValue"), new ByteString("()C"), -1);
    } else if (paramClass == Long.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("longValue"), new ByteString("()J"), -2);
    } else if (paramClass == Float.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("floatValue"), new ByteString("()F"), -1);
    } else if (paramClass == Double.TYPE) {
      checkCast(NUMBER_CLASS);
      invokeVirtual(NUMBER_CLASS, new ByteString("doubleValue"), new ByteString("()D"), -2);
    } else {
      if (paramClass == Boolean.TYPE) {
        checkCast(new ByteString("java/lang/Boolean"));
        invokeVirtual(new ByteString("java/lang/Boolean"), new ByteString("booleanValue"), new ByteString("()Z"), -1);
      } else {
        throw new RuntimeException("Unsupported type: " + paramClass);
      }
    }
  }

  public void pushNull() throws IOException {
    this.code.write(1);
    growStack(1);
  }

  public void pop() throws IOException {
    this.code.write(87);
    shrinkStack(1);
  }

  /**
   * Raises maxStack whenever the new depth is a new peak.
   */
  public void growStack(int paramInt) {
    this.stackDepth += paramInt;
    if (this.stackDepth > this.maxStack)
      this.maxStack = (short)this.stackDepth;
  }

  /**
   * The depth is lowered before the check, and going negative throws InternalError, which stops
   * emission on a stack-accounting mistake.
   */
  public void shrinkStack(int paramInt) {
    this.stackDepth -= paramInt;

    if (this.stackDepth < 0)
      throw new InternalError("Stack depth was below zero (" + this.stackDepth + ")");
  }

  /**
   * aastore pops the array, the index and the value, three words.
   */
  public void arrayStore() throws IOException {
    this.code.write(83);
    this.stackDepth -= 3;
  }

  public void dup() throws IOException {
    this.code.write(89);
    growStack(1);
  }

  /**
   * paramInt is argument words popped minus result words pushed, receiver excluded. A positive
   * total lowers the depth directly and a negative one grows it; for a constructor taking an int,
   * 1 becomes 2 and two words go.
   */
  public void invokeSpecial(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, int paramInt) throws IOException
  {
    short s = this.constantPool.addInterfaceMethodRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(183);
    this.code.writeShort(s);
    // account for the receiver popped along with the arguments
    paramInt++;
    if (paramInt == 0) {
      return;
    }
    if (paramInt > 0)
      this.stackDepth -= paramInt;
    else
      growStack(-paramInt);
  }
  /**
   * Writes goto with the given 16-bit offset and returns that offset's position from codeStart so
   * it can be patched later; the depth is unchanged.
   */
  public int emitGoto(int paramInt) throws IOException {
    this.code.write(167);
    this.code.writeShort(paramInt);
    return getCodeLength() - 2;
  }

  /**
   * A static call has no receiver, so paramInt is applied as given.
   */
  public void invokeStatic(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, int paramInt) throws IOException
  {
    short s = this.constantPool.addInterfaceMethodRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(184);
    this.code.writeShort(s);
    if (paramInt == 0) {
      return;
    }
    if (paramInt > 0)
      this.stackDepth -= paramInt;
    else
      growStack(-paramInt);
  }

  /**
   * Same net-words convention as invokeSpecial, with the receiver added by the increment.
   */
  public void invokeVirtual(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, int paramInt) throws IOException
  {
    short s = this.constantPool.addInterfaceMethodRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(182);
    this.code.writeShort(s);
    paramInt++;
    if (paramInt == 0) {
      return;
    }
    if (paramInt > 0)
      this.stackDepth -= paramInt;
    else
      growStack(-paramInt);
  }

  /**
   * paramInt1 becomes the instruction's count byte, followed by the zero byte the format requires;
   * paramInt2 follows the same net-words convention as invokeVirtual.
   */
  public void invokeInterface(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, int paramInt1, int paramInt2) throws IOException
  {
    short s = this.constantPool.addMethodRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(185);
    this.code.writeShort(s);
    this.code.write((byte)paramInt1);
    this.code.write(0);
    paramInt2++;
    if (paramInt2 == 0) {
      return;
    }
    if (paramInt2 > 0)
      this.stackDepth -= paramInt2;
    else
      growStack(-paramInt2);
  }

  /**
   * checkcast leaves the same reference on top, so the depth is unchanged.
   */
  public void checkCast(ByteString paramByteString) throws IOException {
    short s = this.constantPool.addClass(paramByteString);
    this.code.write(192);
    this.code.writeShort(s);
  }

  public void newObject(ByteString paramByteString) throws IOException {
    short s = this.constantPool.addClass(paramByteString);
    this.code.write(187);
    this.code.writeShort(s);
    growStack(1);
  }

  /**
   * anewarray pops the length and pushes the array, so the depth is unchanged.
   */
  public void newArray(ByteString paramByteString) throws IOException {
    short s = this.constantPool.addClass(paramByteString);
    this.code.write(189);
    this.code.writeShort(s);
  }

  /**
   * paramBoolean marks a long or double value, which takes two words.
   */
  public void putStaticField(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, boolean paramBoolean) throws IOException
  {
    short s = this.constantPool.addFieldRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(179);
    this.code.writeShort(s);
    shrinkStack(paramBoolean ? 2 : 1);
  }

  /**
   * Also pops the object reference, hence one word more than putStaticField.
   */
  public void putField(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, boolean paramBoolean) throws IOException
  {
    short s = this.constantPool.addFieldRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(181);
    this.code.writeShort(s);
    shrinkStack(paramBoolean ? 3 : 2);
  }

  public void getStaticField(ByteString paramByteString1, ByteString paramByteString2, ByteString paramByteString3, boolean paramBoolean) throws IOException
  {
    short s = this.constantPool.addFieldRef(paramByteString1, paramByteString2, paramByteString3);
    this.code.write(178);
    this.code.writeShort(s);
    growStack(paramBoolean ? 2 : 1);
  }

  /**
   * Picks the shortest encoding: iconst for -1 through 5, bipush for -128 through 127, sipush for
   * -32766 through 32767, and otherwise a constant-pool integer. For example 100 gives bipush 100,
   * 1000 gives sipush 1000 and 100000 goes through the pool.
   */
  public void pushInt(int paramInt) throws IOException {
    growStack(1);
    if ((paramInt <= 5) && (paramInt >= -1)) {
      if (paramInt == 0)
        this.code.write(3);
      else if (paramInt == 1)
        this.code.write(4);
      else if (paramInt == 2)
        this.code.write(5);
      else if (paramInt == 3)
        this.code.write(6);
      else if (paramInt == 4)
        this.code.write(7);
      else if (paramInt == 5)
        this.code.write(8);
      else if (paramInt == -1)
        this.code.write(2);
    } else if ((paramInt < 128) && (paramInt >= -128)) {
      this.code.write(16);
      this.code.write(paramInt);
    } else if ((paramInt < 32768) && (paramInt > -32767)) {
      this.code.write(17);
      this.code.writeShort(paramInt);
    } else {
      // larger values go through the constant pool via ldc or ldc_w
      short j = this.constantPool.integerIndex(paramInt);
      // ldc carries a one-byte index, so pool indices above 255 need ldc_w with two bytes.
      if (j <= 255) {
        this.code.write(18);
        this.code.write(j);
      } else {
        this.code.write(19);
        this.code.writeShort(j);
      }
    }
  }

  /**
   * These writes go straight to the stream and leave stackDepth and maxStack untouched; code that
   * emits opcodes this way, as loadBoxed does for i2b, must keep the accounting right itself.
   */
  public void write(int paramInt) throws IOException {
    this.code.write(paramInt);
  }

  public void write(byte[] paramArrayOfByte) throws IOException {
    this.code.write(paramArrayOfByte);
  }

  public void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException {
    this.code.write(paramArrayOfByte, paramInt1, paramInt2);
  }

  public void returnReference() throws IOException {
    this.code.write(176);
    shrinkStack(1);
  }

  /**
   * A void return pops nothing, so the depth is left as is.
   */
  public void returnVoid() throws IOException {
    this.code.write(177);
  }

  public void returnInt() throws IOException {
    this.code.write(172);
    shrinkStack(1);
  }

  public void returnLong() throws IOException {
    this.code.write(173);
    shrinkStack(2);
  }

  public void returnFloat() throws IOException {
    this.code.write(174);
    shrinkStack(1);
  }

  public void returnDouble() throws IOException {
    this.code.write(175);
    shrinkStack(2);
  }

  public int getMaxLocals() {
    return this.maxLocals;
  }

  public int getMaxStack() {
    return this.maxStack;
  }

  /**
   * Counts only bytes written since construction, not any earlier content of the shared stream.
   */
  public int getCodeLength() {
    return this.code.getCount() - this.codeStart;
  }

  /**
   * Overrides the tracked depth directly; maxStack is not updated here.
   */
  public void setStackDepth(int paramInt) {
    this.stackDepth = paramInt;
  }

  /**
   * Writes an optional wide prefix, the branch opcode paramInt1 and the 16-bit offset paramInt2,
   * pops one tested word, and returns the offset's position from codeStart for later patching. The
   * single pop fits one-operand branches such as ifeq.
   */
  public int emitBranch(int paramInt1, int paramInt2, boolean paramBoolean) throws IOException {
    if (paramBoolean)
      this.code.write(196);
    this.code.write(paramInt1);
    shrinkStack(1);
    int i = getCodeLength();
    this.code.writeShort(paramInt2);
    return i;
  }

  /**
   * Lowering the count throws, so slots recorded by earlier loads stay covered.
   */
  public void setMaxLocals(int paramInt) {
    if (this.maxLocals > paramInt)
      throw new IllegalArgumentException("Attempted to set max locals to lower than previous value: " + paramInt + " vs " + this.maxLocals);
    this.maxLocals = (short)paramInt;
  }

  public int getLabelCount()
  {
    return this.labelCount;
  }

  public int[] getLabelOffsets()
  {
    return this.labelOffsets;
  }
}
