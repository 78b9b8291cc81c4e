/*
 * Expression node for a long literal that pushes its value, reports no side effects and has type
 * long.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class LongConstant extends JavaExpression implements ConstantValue
{
  private long longValue;

  /**
   * Adds a lowercase l suffix, so 10 is appended as 10l, while toByteString gives 10.
   */
  public void appendValue(StringBuffer buffer, String indent, boolean isFinished)
  {
    buffer.append(String.valueOf(longValue) + "l");
  }

  public LongConstant(byte[] data, int offset, int length, long value)
  {
    super(data, offset, length);
    longValue = value;
  }

  public void writeCode(JavaSourceParser parser, BytecodeEmitter emitter,
    boolean hasValue) throws IOException
  {
    // Pushed regardless of hasValue.
    emitter.pushLong(longValue);
  }

  public ByteString toByteString()
  {
    return new ByteString(String.valueOf(longValue));
  }

  public boolean hasSideEffects(Bindable context) throws CompilationException
  {
    return false;
  }

  /**
   * Boxes the value as a Long for ConstantValue callers.
   */
  public Number toNumber()
  {
    return new Long(longValue);
  }

  public CompileType getType()
  {
    return JavaResolver.longType;
  }
}
