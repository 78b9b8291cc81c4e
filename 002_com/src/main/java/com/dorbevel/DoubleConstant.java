/*
 * Expression node for a double literal that pushes its value, reports no side effects and has type
 * double.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class DoubleConstant extends JavaExpression implements ConstantValue
{
  private double doubleValue;

  /**
   * Appends the plain value with no suffix, unlike toString: 1.5 gives 1.5 here and 1.5d from
   * toString.
   */
  public void appendValue(StringBuffer buffer, String indent, boolean isFinished)
  {
    buffer.append(String.valueOf(doubleValue));
  }

  public String toString()
  {
    return String.valueOf(doubleValue) + "d";
  }

  public DoubleConstant(byte[] data, int offset, int length, double value)
  {
    super(data, offset, length);
    doubleValue = value;
  }

  /**
   * The value is pushed even when hasValue is false.
   */
  public void writeCode(JavaSourceParser parser, BytecodeEmitter emitter,
    boolean hasValue) throws IOException
  {
    emitter.pushDouble(doubleValue);
  }

  /**
   * Gives the same text as appendValue, without the d suffix.
   */
  public ByteString toByteString()
  {
    return new ByteString(String.valueOf(doubleValue));
  }

  public boolean hasSideEffects(Bindable context) throws CompilationException
  {
    return false;
  }

  public Number toNumber()
  {
    return new Double(doubleValue);
  }

  public CompileType getType()
  {
    return JavaResolver.doubleType;
  }
}
