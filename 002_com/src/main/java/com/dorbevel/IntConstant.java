/*
 * Expression node for an int-valued literal whose compile type is passed in rather than fixed, so
 * one class serves whatever type the caller supplies. Negation builds a new node that keeps the
 * same source span and type.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class IntConstant extends JavaExpression implements ConstantValue
{
  private int intValue;

  /**
   * Public and mutable; getType returns whatever is stored here.
   */
  public CompileType type;

  public void appendValue(StringBuffer buffer, String indent, boolean isFinished)
  {
    buffer.append(String.valueOf(intValue));
  }

  public int getIntValue()
  {
    return intValue;
  }

  public String toString()
  {
    return String.valueOf(intValue);
  }

  public IntConstant(byte[] data, int offset, int length, CompileType type, int value)
  {
    super(data, offset, length);
    intValue = value;
    this.type = type;
  }

  public void writeCode(JavaSourceParser parser, BytecodeEmitter emitter,
    boolean hasValue) throws IOException
  {
    emitter.pushInt(intValue);
  }

  /**
   * Uses int arithmetic, so negating 5 gives -5, but negating Integer.MIN_VALUE (-2147483648)
   * gives the same value back.
   */
  public JavaExpression negate()
  {
    // Create a new instance of this type, with the same location in the source file
    return new IntConstant(data, offset, length, type, -intValue);
  }

  public ByteString toByteString()
  {
    return new ByteString(String.valueOf(intValue));
  }

  public boolean hasSideEffects(Bindable context) throws CompilationException
  {
    return false;
  }

  public Number toNumber()
  {
    return new Integer(intValue);
  }

  public CompileType getType()
  {
    return type;
  }
}
