/*
 * Writes JVM method bytecode into a ByteWriter and adds the class, method, field and constant
 * entries it needs to a ClassFileCodec pool. Each emit method writes an opcode with its operands
 * and then adjusts a modeled operand stack depth, which raises maxStack as a high-water mark.
 * Touching a local slot beyond the current count raises maxLocals, so after a method body is
 * emitted a caller can read getMaxStack and getMaxLocals. Code offsets are measured from the
 * writer position at construction, and the branch helpers return the offset of their two-byte
 * operand. Raw write calls bypass the stack model, so a caller that writes opcodes directly must
 * adjust the depth itself.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Java bytecode emitter
 */
public class BytecodeEmitter extends OutputStream 
{
    /**
     * Class, method and descriptor names are kept in JVM internal form, with slashes instead of
     * dots, as they go into constant pool entries; INIT_METHOD is the name passed to invokeSpecial
     * for constructor calls.
     */
    static final ByteString CLASS_CLASS_NAME = new ByteString("java/lang/Class");
    static final ByteString GET_NAME_METHOD = new ByteString("getName");
    static final ByteString GET_NAME_DESCRIPTOR = new ByteString("()Ljava/lang/String;");
    static final ByteString INIT_METHOD = new ByteString("<init>");
    public final static ByteString OBJECT_CLASS_NAME = new ByteString("java/lang/Object");

    static final ByteString NUMBER_CLASS_NAME = new ByteString("java/lang/Number");
  
    protected ByteWriter out;
    protected ClassFileCodec pool;
    /**
     * High-water marks for local slots and operand stack slots; maxLocals only grows, because
     * setMaxLocals rejects a smaller value.
     */
    protected int maxLocals;
    protected int maxStack;
    /**
     * Writer position when the emitter was built; getCodeOffset subtracts it, so offsets count
     * from the first byte of this method's code.
     */
    protected int startOffset;
    /**
     * Current modeled operand stack depth in slots, with long and double values counting as two;
     * shrinkStack refuses to let it go below zero.
     */
    protected int stackDepth;
    /**
     * Created on the first addHandler call, so it stays null for code that has no handlers.
     */
    protected List handlers;

    /** Label offsets */
    protected int[] labelOffsets;

    protected int codeFlags;

    /**
     * Add a SourceRange object to the list of handlers.
     */
    public void addHandler(SourceRange range)
    {
        if (handlers == null) {
            handlers = new ArrayList();
        }
        handlers.add(range);
    }

    /**
     * Return a list of SourceRange objects
     */
    public List getHandlers()
    {
        if (handlers == null) {
            // With no handlers, the shared immutable empty list is returned, so callers must not
            // add to the result.
            return Collections.EMPTY_LIST;
        }
        return handlers;
    }
    
    public ClassFileCodec getPool()
    {
        return pool;
    }
  
    // -------------------------------------------------------------------------------
    // Emitter methods
  
    public void loadRef(int pos) throws IOException
    {
        // A reference uses one slot, so touching slot pos needs at least pos+1 locals; slots 0 to
        // 3 have dedicated one-byte opcodes.
        if (maxLocals <= pos) setMaxLocals(pos+1);
        if (pos == 0) out.write(Bytecode.ALOAD_0);
        else if (pos == 1) out.write(Bytecode.ALOAD_1);
        else if (pos == 2) out.write(Bytecode.ALOAD_2);
        else if (pos == 3) out.write(Bytecode.ALOAD_3);
        else {
            // Slots 4 to 255 use ALOAD with a one-byte index; from 256 the WIDE prefix widens the
            // index to two bytes, so pos 300 emits WIDE, ALOAD and then 300 as a short.
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.ALOAD);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        growStack(1);
    }

    /**
     * Store a reference to a local var slot
     */
    public void storeRef(int pos) throws IOException
    {
        if (maxLocals <= pos) setMaxLocals(pos+1);
        if (pos == 0) out.write(Bytecode.ASTORE_0);
        else if (pos == 1) out.write(Bytecode.ASTORE_1);
        else if (pos == 2) out.write(Bytecode.ASTORE_2);
        else if (pos == 3) out.write(Bytecode.ASTORE_3);
        else {
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.ASTORE);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        // ASTORE consumes the reference on top of the stack.
        shrinkStack(1);
    }

    public void athrow() throws IOException
    {
        out.write(Bytecode.ATHROW);
        // ATHROW consumes the exception reference.
        shrinkStack(1);
    }

    public void loadInt(int pos) throws IOException
    {
        if (maxLocals <= pos) setMaxLocals(pos+1);
        if (pos == 0) out.write(Bytecode.ILOAD_0);
        else if (pos == 1) out.write(Bytecode.ILOAD_1);
        else if (pos == 2) out.write(Bytecode.ILOAD_2);
        else if (pos == 3) out.write(Bytecode.ILOAD_3);
        else {
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.ILOAD);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        growStack(1);
    }

    public void loadLong(int pos) throws IOException
    {
        // A long occupies slots pos and pos+1, so loadLong(5) needs at least 7 locals and pushes
        // two stack slots.
        if (maxLocals <= pos + 1) setMaxLocals(pos+2);
        if (pos == 0) out.write(Bytecode.LLOAD_0);
        else if (pos == 1) out.write(Bytecode.LLOAD_1);
        else if (pos == 2) out.write(Bytecode.LLOAD_2);
        else if (pos == 3) out.write(Bytecode.LLOAD_3);
        else {
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.LLOAD);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        growStack(2);
    }
    
    public void loadDouble(int pos) throws IOException
    {
        // A double also takes two local slots and two stack slots.
        if (maxLocals <= pos + 1) setMaxLocals(pos+2);
        if (pos == 0) out.write(Bytecode.DLOAD_0);
        else if (pos == 1) out.write(Bytecode.DLOAD_1);
        else if (pos == 2) out.write(Bytecode.DLOAD_2);
        else if (pos == 3) out.write(Bytecode.DLOAD_3);
        else {
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.DLOAD);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        growStack(2);
    }

    public void loadFloat(int pos) throws IOException
    {
        if (maxLocals <= pos) setMaxLocals(pos+1);
        if (pos == 0) out.write(Bytecode.FLOAD_0);
        else if (pos == 1) out.write(Bytecode.FLOAD_1);
        else if (pos == 2) out.write(Bytecode.FLOAD_2);
        else if (pos == 3) out.write(Bytecode.FLOAD_3);
        else {
            if (pos >= 256) out.write(Bytecode.WIDE);
            out.write(Bytecode.FLOAD);
            if (pos >= 256) out.writeShort(pos);
            else out.write((byte) pos);
        }
        growStack(1);
    }

    public void loadAsType(int pos, Class type) throws IOException
    {
        // Reference types are loaded unchanged. A primitive is boxed by creating the wrapper,
        // duplicating it so one copy survives the constructor call, loading the value and invoking
        // the wrapper constructor.
        if (!type.isPrimitive()) {
            loadRef(pos);
        }
        else {
            if (type == Integer.TYPE) {
                newObject(new ByteString("java/lang/Integer"));
                dup();
                loadInt(pos);
                // argCount 1 plus the receiver pops the int and the duplicate and leaves one
                // wrapper reference: new, dup and the int raise the depth by 3, and the call
                // lowers it by 2.
                invokeSpecial(new ByteString("java/lang/Integer"),
                              INIT_METHOD,
                              new ByteString("(I)V"), 1);
            }
            else if (type == Byte.TYPE) {
                newObject(new ByteString("java/lang/Byte"));
                dup();
                loadInt(pos);
                // The int slot holds a widened value, so it is narrowed to match the (B)V
                // constructor; the raw write leaves the stack model alone, which matches I2B
                // because it neither grows nor shrinks the stack.
                write(Bytecode.I2B);
                invokeSpecial(new ByteString("java/lang/Byte"),
                              INIT_METHOD,
                              new ByteString("(B)V"), 1);
            }
            else if (type == Short.TYPE) {
                newObject(new ByteString("java/lang/Short"));
                dup();
                loadInt(pos);
                write(Bytecode.I2S);
                invokeSpecial(new ByteString("java/lang/Short"),
                              INIT_METHOD,
                              new ByteString("(S)V"), 1);
            }
            else if (type == Character.TYPE) {
                newObject(new ByteString("java/lang/Character"));
                dup();
                loadInt(pos);
                write(Bytecode.I2C);
                invokeSpecial(new ByteString("java/lang/Character"),
                              INIT_METHOD,
                              new ByteString("(C)V"), 1);
            }
            else if (type == Long.TYPE) {
                newObject(new ByteString("java/lang/Long"));
                dup();
                loadLong(pos);
                // argCount is 2 because the long takes two stack slots: new, dup and the long add
                // 4, and the call removes 3.
                invokeSpecial(new ByteString("java/lang/Long"),
                              INIT_METHOD,
                              new ByteString("(J)V"), 2);
                if (maxLocals <= pos + 1) setMaxLocals(pos+2);
            }
            else if (type == Double.TYPE) {
                newObject(new ByteString("java/lang/Double"));
                dup();
                loadDouble(pos);
                invokeSpecial(new ByteString("java/lang/Double"),
                              INIT_METHOD,
                              new ByteString("(D)V"), 2);
                if (maxLocals <= pos + 1) setMaxLocals(pos+2);
            }
            else if (type == Float.TYPE) {
                newObject(new ByteString("java/lang/Float"));
                dup();
                loadFloat(pos);
                invokeSpecial(new ByteString("java/lang/Float"),
                              INIT_METHOD,
                              new ByteString("(F)V"), 1);
            }
            else if (type == Long.TYPE) {
                newObject(new ByteString("java/lang/Short"));
                dup();
                loadInt(pos);
                write(Bytecode.I2S);
                invokeSpecial(new ByteString("java/lang/Short"),
                              INIT_METHOD,
                              new ByteString("(S)V"), 1);
            }
            else if (type == Boolean.TYPE) {
                // The ifeq jumps 9 bytes from its own opcode, past itself (3), the TRUE getstatic
                // (3) and the goto (3), and lands on the FALSE getstatic; the goto jumps 6 bytes,
                // past itself and that getstatic.
                loadInt(pos);
                emitBranch(Bytecode.IFEQ, 9, false);
                getStatic(new ByteString("java/lang/Boolean"),
                          new ByteString("TRUE"),
                          new ByteString("Ljava/lang/Boolean;"), false);
                emitGoto(6);
                getStatic(new ByteString("java/lang/Boolean"),
                          new ByteString("FALSE"),
                          new ByteString("Ljava/lang/Boolean;"), false);
                // only one of the two loads runs, so a single slot remains
                shrinkStack(1);
            }
            else {
                // Reached for any primitive type without a branch above, such as void.
                throw new RuntimeException("Unsupported conversion: " + type);
            }
            if (maxLocals <= pos) setMaxLocals(pos + 1);
        }
    }

    public void unboxTo(Class type) throws IOException
    {
        // Void discards the value instead of converting it.
        if (type == Void.TYPE) {
            pop();
        }
        else if (!type.isPrimitive()) {
            // Reference types only get a cast, with the binary name turned into internal form, so
            // java.util.List becomes java/util/List.
            checkCast(new ByteString(type.getName()).
                      replace('.', '/'));
        }
        else if (type == Integer.TYPE) {
            // Numeric primitives are cast to Number and then call its matching xxxValue method, so
            // any Number subclass is accepted. argCount -1 becomes 0 once invokeVirtual adds the
            // receiver, which leaves the depth unchanged because the reference is replaced by a
            // one-slot value.
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("intValue"),
                          new ByteString("()I"), -1);
        }
        else if (type == Byte.TYPE) {
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("byteValue"),
                          new ByteString("()B"), -1);
        }
        else if (type == Short.TYPE) {
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("shortValue"),
                          new ByteString("()S"), -1);
        }
        else if (type == Character.TYPE) {
            // Character and Boolean are not Number subclasses, so each is cast to its own wrapper.
            checkCast(new ByteString("java/lang/Character"));
            invokeVirtual(new ByteString("java/lang/Character"),
                          new ByteString("charValue"),
                          new ByteString("()C"), -1);
        }
        else if (type == Long.TYPE) {
            // argCount -2 becomes -1 in invokeVirtual, which grows the depth by one because the
            // reference slot is replaced by a two-slot long.
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("longValue"),
                          new ByteString("()J"), -2);
        }
        else if (type == Float.TYPE) {
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("floatValue"),
                          new ByteString("()F"), -1);
        }
        else if (type == Double.TYPE) {
            checkCast(NUMBER_CLASS_NAME);
            invokeVirtual(NUMBER_CLASS_NAME,
                          new ByteString("doubleValue"),
                          new ByteString("()D"), -2);
        }
        else if (type == Boolean.TYPE) {
            checkCast(new ByteString("java/lang/Boolean"));
            invokeVirtual(new ByteString("java/lang/Boolean"),
                          new ByteString("booleanValue"),
                          new ByteString("()Z"), -1);
        }
        else {
            throw new RuntimeException("Unsupported type: " + type);
        }
    }

    public void pushNull() throws IOException
    {
        out.write(Bytecode.ACONST_NULL);
        growStack(1);
    }
    
    public void pop() throws IOException
    {
        out.write(Bytecode.POP);
        shrinkStack(1);
    }

    /**
     * maxStack keeps the largest depth reached so far, so after emission it holds the deepest
     * point of the method.
     */
    public void growStack(int size) 
    {
        stackDepth += size;
        if (stackDepth > maxStack) maxStack = (short) stackDepth;
    }

    public void shrinkStack(int size)
    {
        stackDepth -= size;
        if (stackDepth < 0)
            throw new InternalError("Stack depth was below zero (" + stackDepth + ')');
    }
  
    public void arrayStore() throws IOException
    {
        out.write(Bytecode.AASTORE);
        stackDepth -= 3;
    }

    public void dup() throws IOException
    {
        out.write(Bytecode.DUP);
        growStack(1);
    }

    public void invokeSpecial(ByteString className, ByteString methodName, 
            ByteString methodType, int argCount) throws IOException
    {
        // argCount counts argument slots, and the increment adds the receiver. A positive total is
        // popped; a negative total after the increment is pushed as net growth, so -2 for a
        // no-argument method returning long becomes -1, a growth of one slot.
        short index = pool.addMethodRef(className, methodName, methodType);
        out.write(Bytecode.INVOKESPECIAL);
        out.writeShort(index);
        if (++argCount != 0) {
            if (argCount > 0) stackDepth -= argCount;
            else growStack(- argCount);
        }
    }

    /**
     * Writes the given offset and returns the code offset of that two-byte operand, so a caller
     * can patch a forward jump once the target is known.
     */
    public int emitGoto(int offset) throws IOException
    {
        out.write(Bytecode.GOTO);
        out.writeShort(offset);
        return getCodeOffset() - 2;
    }
  
    public void invokeStatic(ByteString className, ByteString methodName, 
            ByteString methodType, int argCount) throws IOException
    {
        // Unlike invokeSpecial and invokeVirtual, there is no receiver, so argCount is applied as
        // given: a positive value pops that many slots and a negative value grows the stack by its
        // magnitude.
        short index = pool.addMethodRef(className, methodName, methodType);
        out.write(Bytecode.INVOKESTATIC);
        out.writeShort(index);
        if (argCount != 0) {
            if (argCount > 0) stackDepth -= argCount;
            else growStack(- argCount);
        }
    }
    
    public void invokeVirtual(ByteString className, ByteString methodName, 
            ByteString methodType, int argCount) throws IOException
    {
        short index = pool.addMethodRef(className, methodName, methodType);
        out.write(Bytecode.INVOKEVIRTUAL);
        out.writeShort(index);
        if (++argCount != 0) {
            if (argCount > 0) stackDepth -= argCount;
            else growStack(- argCount);
        }
    }
    
    public void invokeInterface(ByteString className, ByteString methodName, 
            ByteString methodType, int count, int argCount) throws IOException
    {
        // invokeinterface carries a count byte and a trailing zero byte after the index, as the
        // class file format requires; the stack adjustment works as in invokeVirtual.
        short index = pool.addInterfaceMethodRef(className, methodName, methodType);
        out.write(Bytecode.INVOKEINTERFACE);
        out.writeShort(index);
        out.write((byte) count);
        out.write(0);
        if (++argCount != 0) {
            if (argCount > 0) stackDepth -= argCount;
            else growStack(- argCount);
        }
    }
    
    public void checkCast(ByteString type) throws IOException
    {
        // CHECKCAST leaves the same reference on the stack, so the depth is unchanged.
        short index = pool.addClass(type);
        out.write(Bytecode.CHECKCAST);
        out.writeShort(index);
    }
    
    public void newObject(ByteString className) throws IOException
    {
        short index = pool.addClass(className);
        out.write(Bytecode.NEW);
        out.writeShort(index);
        // NEW pushes an uninitialized reference, which a constructor call through invokeSpecial
        // must initialize.
        growStack(1);
    }
  
    public void newArray(ByteString className) throws IOException
    {
        short index = pool.addClass(className);
        out.write(Bytecode.ANEWARRAY);
        // ANEWARRAY pops the length and pushes the array, so the depth does not change.
        out.writeShort(index);
    }
  
    public void putStatic(ByteString className, ByteString fieldName, 
                          ByteString fieldType,
                          boolean dup) throws IOException
    {
        short index = pool.addFieldRef(className, fieldName, fieldType);
        out.write(Bytecode.PUTSTATIC);
        out.writeShort(index);
        // Pops the stored value, plus one more slot when dup is true.
        shrinkStack(1 + (dup ? 1 : 0));
    }
  
    public void getField(ByteString className, ByteString fieldName, 
            ByteString fieldType, boolean dup) throws IOException
    {
        short index = pool.addFieldRef(className, fieldName, fieldType);
        out.write(Bytecode.GETFIELD);
        out.writeShort(index);
        // GETFIELD swaps the object reference for the value, which leaves the depth unchanged
        // unless dup adds a slot.
        if (dup) {
            growStack(1);
        }
    }
  
    public void getStatic(ByteString className, ByteString fieldName, 
            ByteString fieldType, boolean dup) throws IOException
    {
        short index = pool.addFieldRef(className, fieldName, fieldType);
        out.write(Bytecode.GETSTATIC);
        out.writeShort(index);
        growStack(1 + (dup ? 1 : 0));
    }
  
    public void pushInt(int val) throws IOException
    {
        // Picks the shortest encoding: iconst for -1 to 5, bipush for a signed byte, sipush for a
        // short, and otherwise an int pool constant loaded with LDC or LDC_W; 100 becomes BIPUSH
        // 100, and 70000 goes to the pool.
        growStack(1);
        if (val <= 5 && val >= -1) {
            if (val == 0) out.write(Bytecode.ICONST_0);
            else if (val == 1) out.write(Bytecode.ICONST_1);
            else if (val == 2) out.write(Bytecode.ICONST_2);
            else if (val == 3) out.write(Bytecode.ICONST_3);
            else if (val == 4) out.write(Bytecode.ICONST_4);
            else if (val == 5) out.write(Bytecode.ICONST_5);
            else if (val == -1) out.write(Bytecode.ICONST_M1);
        }
        else if (val < 128 && val >= -128) {
            out.write(Bytecode.BIPUSH);
            out.write(val);
        }
        else if (val < 32768 && val > -32767) {
            out.write(Bytecode.SIPUSH);
            out.writeShort(val);
        }
        else {
            pushConstant(pool.addInteger(val));
        }
    }

    /** Loads a pool constant: LDC, or LDC_W when the index does not fit in a byte. */
    private void pushConstant(short index) throws IOException
    {
        if (index <= 255) {
            out.write(Bytecode.LDC);
            out.write(index);
        }
        else {
            out.write(Bytecode.LDC_W);
            out.writeShort(index);
        }
    }

    public void pushFloat(float val) throws IOException
    {
        growStack(1);
        // fconst_0 to fconst_2; NaN never compares equal, so it goes to the pool.
        if (Float.floatToIntBits(val) == 0 || val == 1.0f || val == 2.0f)
            out.write(11 + (int) val);
        else {
            pushConstant(pool.addFloat(val));
        }
    }

    public void pushLong(long val) throws IOException
    {
        growStack(2);
        // Only 0 and 1 have lconst opcodes; any other value goes to the pool and is loaded with
        // ldc2_w, which always takes a two-byte index.
        if (val == 0 || val == 1)
            out.write(9 + (int) val); // lconst_0, lconst_1
        else {
            out.write(20); // ldc2_w
            out.writeShort(pool.addLong(val));
        }
    }

    public void pushDouble(double val) throws IOException
    {
        growStack(2);
        // Comparing raw bits accepts only positive zero, so negative zero is loaded from the pool
        // like any other value; 1.0 maps to opcode 14 + 1.
        if (Double.doubleToLongBits(val) == 0L || val == 1.0d)
            out.write(14 + (int) val); // dconst_0, dconst_1
        else {
            out.write(20); // ldc2_w
            out.writeShort(pool.addDouble(val));
        }
    }
  
    /**
     * Raw writes go straight to the ByteWriter without changing stackDepth, maxStack or maxLocals.
     */
    public void write(int b) throws IOException 
    {
        out.write(b);
    }
  
    public void write(byte[] b) throws IOException 
    {
        out.write(b);
    }
  
    public void write(byte[] b, int off, int len) throws IOException 
    {
        out.write(b, off, len);
    }
  
    public void returnRef() throws IOException
    {
        out.write(Bytecode.ARETURN);
        shrinkStack(1);
    }
  
    public void returnVoid() throws IOException
    {
        out.write(Bytecode.RETURN);
    }
  
    public void returnInt() throws IOException
    {
        out.write(Bytecode.IRETURN);
        shrinkStack(1);
    }
  
    public void returnLong() throws IOException
    {
        out.write(Bytecode.LRETURN);
        shrinkStack(2);
    }
  
    public void returnFloat() throws IOException
    {
        out.write(Bytecode.FRETURN);
        shrinkStack(1);
    }
  
    public void returnDouble() throws IOException
    {
        out.write(Bytecode.DRETURN);
        shrinkStack(2);
    }
  
    public int getMaxLocals() 
    {
        return maxLocals;
    }
  
    public int getMaxStack() 
    {
        return maxStack;
    }
  
    public int getCodeOffset() 
    {
        return out.getPosition() - startOffset;
    }
  
    /**
     * Overrides the modeled depth directly; maxStack is not updated here.
     */
    public void setStackDepth(int i) 
    {
        stackDepth = i;
    }
    
    /**
     * Writes an optional WIDE prefix, the opcode and a two-byte target, and takes one slot off the
     * stack as a single-operand conditional such as IFEQ does. Returns the offset of the operand
     * for later patching.
     */
    public int emitBranch(int opcode, int address, boolean wide) throws IOException
    {
        if (wide) out.write(Bytecode.WIDE);
        out.write(opcode);
        shrinkStack(1);
        int off = getCodeOffset();
        out.writeShort(address);
        return off;
    }
    
    public void setMaxLocals(int locals)
    {
        // maxLocals may only grow; each caller in this class first checks that maxLocals is at
        // most the needed slot, so those calls never reach the throw.
        if (maxLocals > locals) {
            throw new IllegalArgumentException("Attempted to set max locals to lower "
                    + "than previous value: " + locals + " vs " + maxLocals);
        }
        maxLocals = (short) locals;
    }

    public int getCodeFlags()
    {
        return codeFlags;
    }

    public int[] getLabelOffsets() 
    {
        return labelOffsets;
    }
    
    // ------------------------------------------------------------------
    
    public BytecodeEmitter(ByteWriter out, ClassFileCodec pool) 
    {
        this.out = out;
        this.pool = pool;
        // Offsets are measured from here, so the emitter should be built when the writer is at the
        // start of the method's code.
        startOffset = out.getPosition();
    }
}
