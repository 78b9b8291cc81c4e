/*
 * Gives JVM instruction opcodes their standard numeric values as int constants; the families are
 * laid out so that many opcodes follow from a base plus an offset.
 */
package com.dorbevel;

/**
 * The JVM instruction codes the bytecode emitter writes.
 */
public interface Bytecode
{
  public static final int ACONST_NULL = 1;
  public static final int ICONST_M1 = 2;
  /**
   * ICONST_0 + n pushes n, so ICONST_5 is 3 + 5 = 8.
   */
  public static final int ICONST_0 = 3;
  public static final int ICONST_1 = 4;
  public static final int ICONST_2 = 5;
  public static final int ICONST_3 = 6;
  public static final int ICONST_4 = 7;
  public static final int ICONST_5 = 8;
  /**
   * BIPUSH takes one signed operand byte and SIPUSH takes two, for constants the ICONST forms
   * cannot push.
   */
  public static final int BIPUSH = 16;
  public static final int SIPUSH = 17;
  public static final int LDC = 18;
  public static final int LDC_W = 19;
  /**
   * Loads go int, long, float, double, reference, and IRETURN through ARETURN keep that order.
   */
  public static final int ILOAD = 21;
  public static final int LLOAD = 22;
  public static final int FLOAD = 23;
  public static final int DLOAD = 24;
  public static final int ALOAD = 25;
  /**
   * Slot forms are ILOAD_0 + 4 * type + slot, with type 0 for int up to 4 for reference, so
   * ALOAD_2 is 26 + 16 + 2 = 44.
   */
  public static final int ILOAD_0 = 26;
  public static final int ILOAD_1 = 27;
  public static final int ILOAD_2 = 28;
  public static final int ILOAD_3 = 29;
  public static final int LLOAD_0 = 30;
  public static final int LLOAD_1 = 31;
  public static final int LLOAD_2 = 32;
  public static final int LLOAD_3 = 33;
  public static final int FLOAD_0 = 34;
  public static final int FLOAD_1 = 35;
  public static final int FLOAD_2 = 36;
  public static final int FLOAD_3 = 37;
  public static final int DLOAD_0 = 38;
  public static final int DLOAD_1 = 39;
  public static final int DLOAD_2 = 40;
  public static final int DLOAD_3 = 41;
  public static final int ALOAD_0 = 42;
  public static final int ALOAD_1 = 43;
  public static final int ALOAD_2 = 44;
  public static final int ALOAD_3 = 45;
  public static final int ASTORE = 58;
  /**
   * ASTORE_n is 75 + n; slots above 3 need ASTORE with an index byte.
   */
  public static final int ASTORE_0 = 75;
  public static final int ASTORE_1 = 76;
  public static final int ASTORE_2 = 77;
  public static final int ASTORE_3 = 78;
  public static final int AASTORE = 83;
  public static final int POP = 87;
  public static final int DUP = 89;
  public static final int I2B = 145;
  public static final int I2C = 146;
  public static final int I2S = 147;
  /**
   * Branches take a two-byte signed offset from the instruction's own position.
   */
  public static final int IFEQ = 153;
  public static final int GOTO = 167;
  public static final int IRETURN = 172;
  public static final int LRETURN = 173;
  public static final int FRETURN = 174;
  public static final int DRETURN = 175;
  public static final int ARETURN = 176;
  public static final int RETURN = 177;
  public static final int GETSTATIC = 178;
  public static final int PUTSTATIC = 179;
  public static final int GETFIELD = 180;
  public static final int INVOKEVIRTUAL = 182;
  public static final int INVOKESPECIAL = 183;
  public static final int INVOKESTATIC = 184;
  public static final int INVOKEINTERFACE = 185;
  public static final int NEW = 187;
  public static final int ANEWARRAY = 189;
  public static final int ATHROW = 191;
  public static final int CHECKCAST = 192;
  /**
   * WIDE widens the next local-variable instruction's index to two bytes.
   */
  public static final int WIDE = 196;
}
