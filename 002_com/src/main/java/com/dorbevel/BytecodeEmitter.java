/*
 * Emits the bytecode of one JVM method into a shared expanding stream, choosing the shortest
 * encoding for each load, store and constant and adding class, member and constant entries to the
 * pool as it goes. Each emit method writes an opcode and its operands and then adjusts a tracked
 * operand stack depth, whose peak becomes the max stack, while every local load and store raises
 * the max locals count. All code offsets, jump operands, backpatch positions and line number
 * entries are measured from the stream position captured at construction. Exception handlers and
 * packed line numbers are collected here for a later writer to read through the getters.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extending OutputStream lets the emitter be handed to anything that writes to a stream, with the
 * raw write methods forwarding to the underlying stream without any stack tracking.
 */
public class BytecodeEmitter
  extends OutputStream
{
   /**
    * Names here are internal forms with slashes, as constant pool class and descriptor entries
    * require.
    */
   static final ByteString CLASS_TYPE = new ByteString("java/lang/Class");
   static final ByteString GET_NAME_METHOD = new ByteString("getName");
   static final ByteString STRING_RETURN_DESC = new ByteString("()Ljava/lang/String;");
   static final ByteString CONSTRUCTOR_NAME = new ByteString("<init>");
   public static final ByteString OBJECT_CLASS = new ByteString("java/lang/Object");
   static final ByteString NUMBER_CLASS = new ByteString("java/lang/Number");

   /**
    * Shared with whatever writes the rest of the class; seek and patchShort move its position, so
    * any writer that uses it must leave it at the end of the code.
    */
   protected ExpandingOutputStream out;
   /**
    * Receives every class, member and constant entry; the index it returns is written as the
    * instruction operand.
    */
   protected ClassFileCodec pool;

   /**
    * Count of local variable slots in use; two-slot types (long, double) claim both slot and slot
    * + 1.
    */
   protected int maxLocals;
   /**
    * Peak of stackDepth, updated only by growStack.
    */
   protected int maxStack;

   /**
    * Absolute stream position of the first code byte; getCodeLength, seek and line entries
    * subtract or add it.
    */
   protected int codeStart;
   
   /**
    * Simulated operand stack depth in slots, where long and double values count as two.
    */
   protected int stackDepth;

   /**
    * Created on first addHandler; holds ExceptionHandler objects in the order they were added.
    */
   protected List handlers;

   // each entry packs the code offset (high 16 bits) and the source line (low 16 bits)
   protected int[] lineNumbers;
   /**
    * Number of entries of lineNumbers in use; the array itself is usually longer.
    */
   protected int lineNumberCount;

   /**
    * The stream must already sit at the start of this method's code, because that position becomes
    * offset zero for everything emitted afterwards.
    */
   public BytecodeEmitter(ExpandingOutputStream out, ClassFileCodec pool)
   {
      this.out = out;
      this.pool = pool;
      codeStart = out.getPosition();
   }
   
   /**
    * Overwrites the tracked depth with no check and without touching maxStack.
    */
   public void setStackDepth(int depth)
   {
      this.stackDepth = depth;
   }
   
   /**
    * Slots 0 to 3 get one-byte forms; other slots use istore with a one-byte index, or a wide
    * prefix and a two-byte index from 256 upward, e.g. slot 300 emits 196, 54, 0x01, 0x2C.
    */
   public void istore(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }
      
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(59); // istore_0
      }
      else if(slot == 1)
      {
         out.write(60); // istore_1
      }
      else if(slot == 2)
      {
         out.write(61); // istore_2
      }
      else if(slot == 3)
      {
         out.write(62); // istore_3
      }
      else
      {      
         // A one-byte index cannot reach 256 or above, so the wide prefix widens the index that
         // follows.
         if(slot >= 256) out.write(196); // wide
         
         out.write(54); // istore
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      // The stored int leaves the stack.
      shrinkStack(1);
   }
   
   
   public void ireturn()
    throws IOException
   {
      out.write(172); // ireturn
      shrinkStack(1);
   }
   
   public void freturn()
    throws IOException
   {
      out.write(174); // freturn
      shrinkStack(1);
   }

   public void areturn()
    throws IOException
   {
      out.write(176); // areturn
      shrinkStack(1);
   }
   
   /**
    * Nothing is popped, so the tracked depth stays as it is.
    */
   public void returnVoid()
    throws IOException
   {
      out.write(177); // return
   }
   
   
   /**
    * Takes the source line from the low 16 bits of the newest entry, or 0 when none has been
    * recorded.
    */
   public int getLastLineNumber()
   {
      if(lineNumberCount == 0) return 0;
      
      return lineNumbers[lineNumberCount - 1] & 0xFFFF;
   }
   
   /**
    * Records the current code offset against the given source line; the array starts at 40 entries
    * and doubles whenever it is full.
    */
   public void addLineNumber(int sourceLine)
   {
      if(lineNumbers == null)
      {
         lineNumbers = new int[40];
      }
      
      if(lineNumberCount >= lineNumbers.length)
      {
         int[] newArray = new int[lineNumbers.length * 2];
         
         System.arraycopy(lineNumbers, 0, newArray, 0, lineNumberCount);
         
         lineNumbers = newArray;
      }
      
      int packedNumber = ((sourceLine & 0xFFFF) + ((out.getPosition() - codeStart) << 16));
      
      lineNumbers[lineNumberCount++] = packedNumber;
   }

   /**
    * Writes the given value as the jsr operand and returns that operand's code offset so it can be
    * fixed later with patchShort; the tracked depth is not changed.
    */
   public int jsr(int position)
    throws IOException
   {
      out.write(168); // jsr
      out.writeShort(position);
      
      return getCodeLength() - 2;
   }


   /**
    * The typecode is the store opcode itself; it pops the array reference, the index and the
    * value, e.g. lastore (80) pops 1 + 1 + 2 = 4 slots.
    */
   public void arrayStore(int typecode)
    throws IOException
   {
      out.write(typecode);
      
      // lastore and dastore take a two-slot value
      if(typecode == 80 ||
         typecode == 82)
      {
         shrinkStack(4);
      }
      else
      {
         shrinkStack(3);
      }
    }


   /**
    * Here the typecode is the newarray element type operand, not an opcode; the count is replaced
    * by the array reference, so depth does not change.
    */
   public void newPrimitiveArray(int typecode)
    throws IOException
   {
      // no constant pool entry, so sayeth the jvm book
      out.write(188); // newarray
      out.write(typecode);
   }
   
   /**
    * Pops the length and pushes the new array reference, so depth is unchanged.
    */
   public void newReferenceArray(ByteString typeName)
    throws IOException
   {
      short index = pool.addClassEntry(typeName);
      
      out.write(189); // anewarray
      out.writeShort(index);
   }


   /**
    * With 3 dimensions the instruction pops three counts and pushes one reference, a net shrink of
    * 2.
    */
   public void multiANewArray(ByteString typeName, int dimensions)
    throws IOException
   {
      short index = pool.addClassEntry(typeName);
      
      // pops one count per dimension, pushes the array
      
      out.write(197); // multianewarray
      out.writeShort(index);
      
      // one byte, one byte only
      out.write((int) dimensions);
      
      shrinkStack(dimensions - 1);
   }


   /**
    * The array reference becomes its int length, leaving depth unchanged.
    */
   public void arrayLength()
    throws IOException
   {
      out.write(190); // arraylength
   }


   /**
    * iinc neither raises maxLocals nor touches the stack, so the slot must already be counted by
    * an earlier load or store. Without the wide prefix, the slot and the increment each take one
    * byte, so the increment there must fit a signed byte.
    */
   public void iinc(short slot, int increment)
    throws IOException
   {
      if(slot > 255) out.write(196); // wide
      
      out.write(132); // iinc
      
      if(slot > 255)
      {
         out.writeShort(slot);
      }
      else
      {
         out.write((int) slot);
      }
      
      if(slot > 255)
      {
         out.writeShort(increment);
      }
      else
      {
         out.write(increment);
      }
   }


   public void invokeStatic(ByteString clazzName, ByteString methodName, ByteString description, int numberOfArguments)
    throws IOException
   {
      short index = pool.addMethodRefEntry(clazzName, methodName, description);
      
      out.write(184); // invokestatic
      out.writeShort(index);
      
      if(numberOfArguments != 0)
      {
         if(numberOfArguments > 0)
         {
            shrinkStack(numberOfArguments);
         }
         else
         {
            growStack(-numberOfArguments);
         }
      }
   }


   /**
    * One extra slot is popped for the receiver; boxLoad passes 1 for the Integer constructor, so 2
    * slots leave the stack: the duplicated reference and the int.
    */
   public void invokeSpecial(ByteString clazzName, ByteString methodName, ByteString description, int numberOfArguments)
    throws IOException
   {
      short index = pool.addMethodRefEntry(clazzName, methodName, description);
      
      out.write(183); // invokespecial
      out.writeShort(index);
      
      numberOfArguments += 1;
            
      if(numberOfArguments != 0)
      {
         if(numberOfArguments > 0)
         {
            shrinkStack(numberOfArguments);
         }
         else
         {
            growStack(-numberOfArguments);
         }
      }
   }

   /**
    * Adds the receiver as in invokeSpecial; unbox passes -2 for longValue, which becomes -1 and
    * grows depth by 1 as a one-slot reference turns into a two-slot long.
    */
   public void invokeVirtual(ByteString clazzName, ByteString methodName, ByteString description, int numberOfArguments)
    throws IOException
   {
      short index = pool.addMethodRefEntry(clazzName, methodName, description);
      
      out.write(182); // invokevirtual
      out.writeShort(index);
      
      numberOfArguments += 1;
            
      if(numberOfArguments != 0)
      {
         if(numberOfArguments > 0)
         {
            shrinkStack(numberOfArguments);
         }
         else
         {
            growStack(-numberOfArguments);
         }
      }
   }


   /**
    * numberOfWords goes into the count byte, followed by the zero byte the format requires; stack
    * accounting matches invokeVirtual.
    */
   public void invokeInterface(ByteString clazzName, ByteString methodName, ByteString description, int numberOfWords, int numberOfArguments)
    throws IOException
   {
      short index = pool.addInterfaceMethodRefEntry(clazzName, methodName, description);
      
      out.write(185); // invokeinterface
      out.writeShort(index);
      
      out.write((byte) numberOfWords);
      // the zero
      out.write(0);
      
      numberOfArguments += 1;
            
      if(numberOfArguments != 0)
      {
         if(numberOfArguments > 0)
         {
            shrinkStack(numberOfArguments);
         }
         else
         {
            growStack(-numberOfArguments);
         }
      }
   }


   /**
    * Picks the shortest encoding: iconst for -1 to 5, bipush for a signed byte, sipush for the
    * short range checked below, and otherwise an int pool entry, e.g. 200 becomes sipush 0x00C8.
    */
   public void pushInt(int theInt)
    throws IOException
   {
      // - 128 -> 127 can fit in a byte
      // - 32768 -> 32767 can fit in a short
      // otherwise, use LDC or LDC_W.
      
      
      growStack(1);

      if(theInt <= 5 && theInt >= -1)
      {
         if(theInt == 0) out.write(3); // iconst_0
         else if(theInt == 1) out.write(4); // iconst_1
         else if(theInt == 2) out.write(5); // iconst_2
         else if(theInt == 3) out.write(6); // iconst_3
         else if(theInt == 4) out.write(7); // iconst_4
         else if(theInt == 5) out.write(8); // iconst_5
         else if(theInt == -1) out.write(2); // iconst_m1
      }
      else if(theInt < 128 && theInt >= -128)
      {
         out.write(16); // bipush
         out.write(theInt);
      }
      else if(theInt < 32768 && theInt > -32767)
      {
         out.write(17); // sipush
         out.writeShort(theInt);
      }
      else
      {
         short index = pool.addInteger(theInt);
         
         // ldc holds only a one-byte pool index, so indexes above 255 need ldc_w.
         if(index <= 255)
         {
            out.write(18); // ldc
            out.write(index);
         }
         else
         {
            out.write(19); // ldc_w
            out.writeShort(index);
         }
      }
   }
   
      
   public void pushFloat(float theFloat)
    throws IOException
   {
      growStack(1);
      
      // Comparing bits instead of values keeps -0.0f, whose sign bit is set, out of fconst_0 and
      // sends it to the pool.
      if(Float.floatToIntBits(theFloat) == 0)
      {
         out.write(11); // fconst_0
      }
      else if(theFloat == 1.0f)
      {
         out.write(12); // fconst_1
      }
      else if(theFloat == 2.0f)
      {
         out.write(13); // fconst_2
      }
      else
      {
         short index = pool.addFloat(theFloat);
         
         if(index <= 255)
         {
            out.write(18); // ldc
            out.write(index);
         }
         else
         {
            out.write(19); // ldc_w
            out.writeShort(index);
         }
      }
   }
   

   /**
    * A long takes two slots, and any value other than 0 or 1 always goes through ldc2_w, which has
    * only a two-byte index form.
    */
   public void pushLong(long theLong)
    throws IOException
   {
      growStack(2);
      
      if(theLong == 0)
      {
         out.write(9); // lconst_0
      }
      else if(theLong == 1)
      {
         out.write(10); // lconst_1
      }
      else
      {
         short index = pool.addLong(theLong);
         
         out.write(20); // ldc2_w
         out.writeShort(index);
      }
   }
   
      
   public void pushDouble(double theDouble)
    throws IOException
   {
      growStack(2);
      
      // Comparing bits ensures only +0.0 uses dconst_0; -0.0 is loaded from the pool so its sign
      // survives.
      if(Double.doubleToLongBits(theDouble) == 0L)
      {
         out.write(14); // dconst_0
      }
      else if(theDouble == 1.0d)
      {
         out.write(15); // dconst_1
      }
      else
      {
         short index = pool.addDouble(theDouble);
         
         out.write(20); // ldc2_w
         out.writeShort(index);
      }
   }
   
   
   /**
    * Uses ldc for pool indexes up to 255 and ldc_w above that.
    */
   public void pushString(ByteString string)
    throws IOException
   {
      growStack(1);
      
      short index = pool.addStringEntry(string);
      
      if(index > 255)
      {
         out.write(19); // ldc_w
         out.writeShort(index);
      }
      else
      {
         out.write(18); // ldc
         out.write(index);
      }
   }
   
   
   /**
    * Pushes an uninitialized reference, which must be initialized by an invokeSpecial of the
    * constructor, usually after dup so one reference survives.
    */
   public void newObject(ByteString className)
    throws IOException
   {
      short index = pool.addClassEntry(className);
      
      out.write(187); // new
      out.writeShort(index);
      growStack(1);
   }
   
   /**
    * Leaves the local in the slot as one reference on the stack, net +1: references load directly,
    * and primitives are wrapped with new, dup, a typed load and the wrapper constructor.
    */
   public void boxLoad(int slot, Class type)
    throws IOException
   {
      if(type.isPrimitive() == false)
      {
         aload(slot);
      }
      else
      {
         if(type == int.class)
         {
            newObject(new ByteString("java/lang/Integer"));
            dup();
            iload(slot);
            
            // this'll init up with a single int
            invokeSpecial(new ByteString("java/lang/Integer"),  CONSTRUCTOR_NAME, new ByteString("(I)V"), 1);
         } 
         else if(type == byte.class)
         {
            newObject(new ByteString("java/lang/Byte"));
            dup();
            iload(slot);
            // Written through write, which skips stack tracking; that fits because i2b only
            // narrows the int on top and leaves depth unchanged.
            write(145); // i2b
            
            invokeSpecial(new ByteString("java/lang/Byte"),  CONSTRUCTOR_NAME, new ByteString("(B)V"), 1);
         } 
         else if(type == short.class)
         {
            newObject(new ByteString("java/lang/Short"));
            dup();
            iload(slot);
            write(147); // i2s
            
            invokeSpecial(new ByteString("java/lang/Short"),  CONSTRUCTOR_NAME, new ByteString("(S)V"), 1);
         } 
         else if(type == char.class)
         {
            newObject(new ByteString("java/lang/Character"));
            dup();
            iload(slot);
            write(146); // i2c
            
            invokeSpecial(new ByteString("java/lang/Character"),  CONSTRUCTOR_NAME, new ByteString("(C)V"), 1);
         } 
         else if(type == long.class)
         {
            newObject(new ByteString("java/lang/Long"));
            dup();
            lload(slot);
            
            invokeSpecial(new ByteString("java/lang/Long"),  CONSTRUCTOR_NAME, new ByteString("(J)V"), 2);

            if(maxLocals <= slot + 1)
            {
               setMaxLocals(slot + 2);
            }

         } 
         else if(type == double.class)
         {
            newObject(new ByteString("java/lang/Double"));
            dup();
            dload(slot);
            
            invokeSpecial(new ByteString("java/lang/Double"),  CONSTRUCTOR_NAME, new ByteString("(D)V"), 2);

            if(maxLocals <= slot + 1)
            {
               setMaxLocals(slot + 2);
            }
         } 
         else if(type == float.class)
         {
            newObject(new ByteString("java/lang/Float"));
            dup();
            fload(slot);
            
            invokeSpecial(new ByteString("java/lang/Float"),  CONSTRUCTOR_NAME, new ByteString("(F)V"), 1);
         } 
         else if(type == long.class)
         {
            newObject(new ByteString("java/lang/Short"));
            dup();
            iload(slot);
            write(147); // i2s
            
            invokeSpecial(new ByteString("java/lang/Short"),  CONSTRUCTOR_NAME, new ByteString("(S)V"), 1);
         } 
         else if(type == boolean.class)
         {
            // picks Boolean.TRUE or Boolean.FALSE with relative jumps
            iload(slot);
            // Offset 9 counts from the ifeq opcode past ifeq, the first getstatic and the goto (3
            // bytes each), so a zero value lands on the FALSE load.
            emitJump(153, 9, false); // ifeq
            getStatic(new ByteString("java/lang/Boolean"), new ByteString("TRUE"), new ByteString("Ljava/lang/Boolean;"), false);
            // Offset 6 skips this goto and the FALSE getstatic, both 3 bytes, landing just after
            // the sequence.
            emitGoto(6);
            getStatic(new ByteString("java/lang/Boolean"), new ByteString("FALSE"), new ByteString("Ljava/lang/Boolean;"), false);
            // only one of the two loads runs, so a single slot remains
            shrinkStack(1);
         }
         else
         {
            // void.class also reports itself as primitive and so ends up here.
            throw new RuntimeException("Unsupported conversion: " + type);
         }
         
         if(maxLocals <= slot)
         {
            setMaxLocals(slot + 1);
         }
      }
         
   }

   /**
    * Converts the reference on top of the stack to the given type: void pops it, reference types
    * are checkcast, and primitives are cast to a wrapper and unwrapped by a value call.
    */
   public void unbox(Class type)
    throws IOException
   {
      if(type == void.class)
      {
         pop();
      }
      else if(type.isPrimitive() == false)
      {
         // For arrays getName already gives a descriptor, e.g. [Ljava.lang.String; becomes
         // [Ljava/lang/String;, which checkcast accepts.
         ByteString className = new ByteString(type.getName());
         
         checkCast(className.replaceChars('.', '/'));
      }
      else
      {
         if(type == int.class)
         {
            // Casting to Number rather than Integer lets any Number subclass unbox to int, for
            // example a Long narrowed by intValue.
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("intValue"), new ByteString("()I"), -1);
         } 
         else if(type == byte.class)
         {
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("byteValue"), new ByteString("()B"), -1);
         } 
         else if(type == short.class)
         {
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("shortValue"), new ByteString("()S"), -1);
         } 
         else if(type == char.class)
         {
            checkCast(new ByteString("java/lang/Character"));
            invokeVirtual(new ByteString("java/lang/Character"), new ByteString("charValue"), new ByteString("()C"), -1);
         } 
         else if(type == long.class)
         {
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("longValue"), new ByteString("()J"), -2);
         } 
         else if(type == float.class)
         {
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("floatValue"), new ByteString("()F"), -1);
         } 
         else if(type == double.class)
         {
            checkCast(NUMBER_CLASS);
            invokeVirtual(NUMBER_CLASS, new ByteString("doubleValue"), new ByteString("()D"), -2);
         } 
         else if(type == boolean.class)
         {
            checkCast(new ByteString("java/lang/Boolean"));
            invokeVirtual(new ByteString("java/lang/Boolean"), new ByteString("booleanValue"), new ByteString("()Z"), -1);
         } 
         else
         {
            throw new RuntimeException("Unsupported type: " + type);
         }
      }
   }

   /**
    * Same encoding as istore; the reference is pushed as one slot.
    */
   public void aload(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(42); // aload_0
      }
      else if(slot == 1)
      {
         out.write(43); // aload_1
      }
      else if(slot == 2)
      {
         out.write(44); // aload_2
      }
      else if(slot == 3)
      {
         out.write(45); // aload_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(25); // aload
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      growStack(1);
   }
   
   public void iload(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(26); // iload_0
      }
      else if(slot == 1)
      {
         out.write(27); // iload_1
      }
      else if(slot == 2)
      {
         out.write(28); // iload_2
      }
      else if(slot == 3)
      {
         out.write(29); // iload_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(21); // iload
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      growStack(1);
   }

   public void fload(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(34); // fload_0
      }
      else if(slot == 1)
      {
         out.write(35); // fload_1
      }
      else if(slot == 2)
      {
         out.write(36); // fload_2
      }
      else if(slot == 3)
      {
         out.write(37); // fload_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(23); // fload
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      growStack(1);
   }
   
   /**
    * A long uses slot and slot + 1, so loading slot 4 makes maxLocals at least 6; two slots are
    * pushed.
    */
   public void lload(int slot)
    throws IOException
   {
      if(maxLocals <= slot + 1)
      {
         setMaxLocals(slot + 2);
      }
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(30); // lload_0
      }
      else if(slot == 1)
      {
         out.write(31); // lload_1
      }
      else if(slot == 2)
      {
         out.write(32); // lload_2
      }
      else if(slot == 3)
      {
         out.write(33); // lload_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(22); // lload
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      growStack(2);
   }
   
   public void dload(int slot)
    throws IOException
   {
      if(maxLocals <= slot + 1)
      {
         setMaxLocals(slot + 2);
      }
      
      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(38); // dload_0
      }
      else if(slot == 1)
      {
         out.write(39); // dload_1
      }
      else if(slot == 2)
      {
         out.write(40); // dload_2
      }
      else if(slot == 3)
      {
         out.write(41); // dload_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(24); // dload
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      growStack(2);
   }
   
         
   public void astore(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }

      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(75); // astore_0
      }
      else if(slot == 1)
      {
         out.write(76); // astore_1
      }
      else if(slot == 2)
      {
         out.write(77); // astore_2
      }
      else if(slot == 3)
      {
         out.write(78); // astore_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(58); // astore
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      shrinkStack(1);
   }


   public void fstore(int slot)
    throws IOException
   {
      if(maxLocals <= slot)
      {
         setMaxLocals(slot + 1);
      }

      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(67); // fstore_0
      }
      else if(slot == 1)
      {
         out.write(68); // fstore_1
      }
      else if(slot == 2)
      {
         out.write(69); // fstore_2
      }
      else if(slot == 3)
      {
         out.write(70); // fstore_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(56); // fstore
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      shrinkStack(1);
   }         

   public void dstore(int slot)
    throws IOException
   {
      if(maxLocals <= slot + 1)
      {
         setMaxLocals(slot + 2);
      }

      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(71); // dstore_0
      }
      else if(slot == 1)
      {
         out.write(72); // dstore_1
      }
      else if(slot == 2)
      {
         out.write(73); // dstore_2
      }
      else if(slot == 3)
      {
         out.write(74); // dstore_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(57); // dstore
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      shrinkStack(2);
   }         

   public void lstore(int slot)
    throws IOException
   {
      if(maxLocals <= slot + 1)
      {
         setMaxLocals(slot + 2);
      }

      // Ok, there are special instructions.
      if(slot == 0)
      {
         out.write(63); // lstore_0
      }
      else if(slot == 1)
      {
         out.write(64); // lstore_1
      }
      else if(slot == 2)
      {
         out.write(65); // lstore_2
      }
      else if(slot == 3)
      {
         out.write(66); // lstore_3
      }
      else
      {
         if(slot >= 256) out.write(196); // wide
         
         out.write(55); // lstore
         
         if(slot >= 256)
         {
            out.writeShort(slot);
         }
         else
         {
            out.write((byte) slot);
         }
      }
      
      shrinkStack(2);
   }         
   
   
   /**
    * The typecode is the load opcode; array reference and index (2 slots) are replaced by the
    * element, a net -1 for one-slot values and 0 for the two-slot ones.
    */
   public void arrayLoad(int typecode)
    throws IOException
   {
      out.write(typecode);
      
      // laload and daload leave a two-slot value
      if(typecode == 47 ||
         typecode == 49)
      {
      }
      else
      {
         shrinkStack(1);
      }
    }
   
   
   /**
    * Pops the array reference, index and value.
    */
   public void aastore()
    throws IOException
   {
      out.write(83); // aastore
      stackDepth -= 3;
   }

   public void athrow()
    throws IOException
   {
      out.write(191); // athrow
      shrinkStack(1);
   }
   


   public int getMaxLocals()
   {
      return maxLocals;
   }

   /**
    * Raises maxLocals when it is lower and otherwise leaves it alone, without the exception
    * setMaxLocals throws.
    */
   public void ensureMaxLocals(int locals)
   {
      if(maxLocals < locals)
      {
         maxLocals = locals;
      }
   }

   /**
    * Refuses to lower the count, since slots already referenced by emitted code must stay covered.
    */
   public void setMaxLocals(int newMaxLocals)
   {
      if(maxLocals > newMaxLocals)
      {
         throw new IllegalArgumentException("Attempted to set max locals to lower than previous value: " + newMaxLocals + " vs " + maxLocals);
      }
      
      this.maxLocals = (short) newMaxLocals;
   }

   // instanceOf support

   public void instanceOf(ByteString className)
    throws IOException
   {
      // in -> out
      // remains the same size
      
      out.write(193); // instanceof
      // The reference is replaced by an int result, so depth is unchanged.
      out.writeShort(pool.addClassEntry(className));
   }

   public void monitorEnter()
    throws IOException
   {
      out.write(194); // monitorenter
      shrinkStack(1);
   }
   
   public void monitorExit()
    throws IOException
   {
      out.write(195); // monitorexit
      shrinkStack(1);
   }


   public void pushNull()
    throws IOException
   {
      out.write(1); // aconst_null
      
      growStack(1);
   }


   /**
    * The reference stays on the stack with the checked type, so depth is unchanged.
    */
   public void checkCast(ByteString typeName)
    throws IOException
   {
      // in -> out
   
      short index = pool.addClassEntry(typeName);
      
      out.write(192); // checkcast
      
      out.writeShort(index);
   }


   /**
    * Pops the one compared value and writes the given value as the 16-bit branch offset, measured
    * by the JVM from the opcode byte.
    */
   public int emitJump(int opcode, int value, boolean wide)
    throws IOException
   {
      if(wide) out.write(196); // wide
      
      out.write(opcode);
      
      shrinkStack(1);

      // It's all shorts all the time
      
      // This will return where the value
      // belongs, for backpatching
      
      int backPosition = getCodeLength();
      
      out.writeShort(value);
      
      
      return (int) backPosition;
   }
   
   
   /**
    * Writes only the opcode, dropping one slot or two from the depth; any operand bytes must be
    * written by the caller.
    */
   public void popBranch(int opcode, boolean twoSlot)
    throws IOException
   {
      out.write(opcode);
      
      stackDepth -= (twoSlot ? 2 : 1);
   }
   
   
   /**
    * The location is written as-is as the relative offset from this goto opcode; the returned
    * operand offset can be patched once the target is known.
    */
   public int emitGoto(int location)
    throws IOException
   {
      out.write(167); // goto
      
      out.writeShort(location);
      
      // A good place to backpatch
      return (int) getCodeLength() - 2;
   }


   /**
    * Pops the object reference and the value: 2 slots, or 3 when the value is long or double.
    */
   public void putField(ByteString clazzName, ByteString fieldName, ByteString descriptor, boolean twoSlot)
    throws IOException
   {
      short index = pool.addFieldRefEntry(clazzName, fieldName, descriptor);
      
      out.write(181); // putfield
      out.writeShort(index);
      
      if(twoSlot)
      {
         shrinkStack(3);
      }
      else
      {
         shrinkStack(2);
      }
   }


   /**
    * The object reference is replaced by the field value.
    */
   public void getField(ByteString clazzName, ByteString fieldName, ByteString descriptor, boolean twoSlot)
    throws IOException
   {
      short index = pool.addFieldRefEntry(clazzName, fieldName, descriptor);
      
      out.write(180); // getfield
      out.writeShort(index);
      
      if(twoSlot)
      {
         growStack(1);
      }
   }


   /**
    * Pops only the value, one slot or two, since no object reference is involved.
    */
   public void putStatic(ByteString clazzName, ByteString fieldName, ByteString descriptor, boolean twoSlot)
    throws IOException
   {
      short index = pool.addFieldRefEntry(clazzName, fieldName, descriptor);
      
      out.write(179); // putstatic
      out.writeShort(index);
      shrinkStack(twoSlot ? 2 : 1);
   }


   /**
    * Pushes the field value, one slot or two.
    */
   public void getStatic(ByteString clazzName, ByteString fieldName, ByteString descriptor, boolean twoSlot)
    throws IOException
   {
      short index = pool.addFieldRefEntry(clazzName, fieldName, descriptor);
      
      out.write(178); // getstatic
      out.writeShort(index);
      growStack(twoSlot ? 2 : 1);
   }


   public void dup()
    throws IOException
   {
      out.write(89); // dup
      growStack(1);
   }
   
   /**
    * Duplicates two slots: one long or double, or two one-slot values.
    */
   public void dup2()
    throws IOException
   {
      out.write(92); // dup2
      growStack(2);
   }
   

   public void pop()
    throws IOException
   {
      out.write(87); // pop
      shrinkStack(1);
   }
   
   public void pop2()
    throws IOException
   {
      out.write(88); // pop2
      shrinkStack(2);
   }

   public void lreturn()
    throws IOException
   {
      out.write(173); // lreturn
      shrinkStack(2);
   }

   public void dreturn()
    throws IOException
   {
      out.write(175); // dreturn
      shrinkStack(2);
   }


   
   /**
    * Throws InternalError once the depth goes negative, so an emit sequence that pops more than it
    * pushed fails at generation time.
    */
   public void shrinkStack(int delta)
   {
      stackDepth -= delta;
      
      if(stackDepth < 0)
      {
         throw new InternalError("Stack depth was below zero (" + stackDepth + ")");
      }
   }


   /**
    * Only growth updates the peak, so maxStack never decreases.
    */
   public void growStack(int delta)
   {
      stackDepth += delta;
      
      if(stackDepth > maxStack)
      {
         maxStack = (short) stackDepth;
      }
   }


   /**
    * After a seek this reports the seek target, not the end of the code.
    */
   public int getCodeLength()
   {
      return (int) (out.getPosition() - codeStart);
   }

   /**
    * The raw write methods do not touch the tracked depth; a caller that writes an instruction
    * this way must adjust it itself.
    */
   public void write(int data)
   throws IOException
   {
      out.write(data);
   }
   
   public void write(byte[] data)
   throws IOException
   {
      out.write(data);
   }

   public void write(byte[] data, int offset, int length)
   throws IOException
   {
      out.write(data, offset, length);
   }
   
   public void writeShort(int shortValue)
    throws IOException
   {
      out.writeShort(shortValue);
   }

   public void writeInt(int intValue)
    throws IOException
   {
      out.writeInt(intValue);
   }


   

   /**
    * The target is a code offset, turned into an absolute position by adding codeStart; only
    * negative targets are rejected.
    */
   public void seek(int target)
   {
      if(target < 0)
      {
         throw new IllegalArgumentException("pos was below zero: " + target);
      }
      
      out.setPosition(codeStart + target);
   }
   
   /**
    * Remembers the current code offset, overwrites two bytes at the given offset and then returns,
    * e.g. a jump operand returned by emitGoto.
    */
   public void patchShort(int position, short value)
    throws IOException
   {
      int oldLocation = getCodeLength();
      
      seek(position);
      out.writeShort(value);
      
      // Without moving back, the next instruction would overwrite the bytes following the patched
      // operand.
      seek(oldLocation);
   }


  /**
   * Handlers are kept in the order added.
   */
  public void addHandler(ExceptionHandler handler)
  {
   if(handlers == null)
   {
      handlers = new ArrayList();
   }
   
   handlers.add(handler);
  }


   /**
    * Returns the shared empty list when no handler was added, otherwise the live internal list.
    */
   public List getHandlers()
   {
      if(handlers == null) return Collections.EMPTY_LIST;
      
      return handlers;
   }


   public int getMaxStack()
   {
      return maxStack;
   }

   public ClassFileCodec getConstantPool()
   {
      return pool;
   }

   /**
    * Null until the first addLineNumber, and usually longer than the entries in use, so only
    * getLineNumberCount entries should be read.
    */
   public int[] getLineNumbers()
   {
      return lineNumbers;
   }
   
   

   public int getLineNumberCount()
   {
      return lineNumberCount;
   }
   
   
   /**
    * Positions in the stream are absolute, so the method code in this buffer begins at
    * getCodeStart().
    */
   public byte[] getBytes()
   {
      return out.getBuffer();
   }


   public int getCodeStart()
   {
      return (int) codeStart;
   }
   
   
   public int getStackDepth()
   {
      return stackDepth;
   }

}
