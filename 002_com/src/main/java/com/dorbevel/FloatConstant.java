/*
 * Expression node for a float literal that pushes its value, reports no side effects and has type
 * float.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class FloatConstant extends JavaExpression implements ConstantValue
{
  private float floatValue;

  /**
   * Adds an f suffix, so 2.5 is appended as 2.5f, while toByteString gives 2.5.
   */
  public void appendValue(StringBuffer buffer, String indent, boolean isFinished)
  {
    buffer.append(String.valueOf(floatValue) + "f");
  }

  public FloatConstant(byte[] data, int offset, int length, float value)
  {
    super(data, offset, length);
    floatValue = value;
  }

  public void writeCode(JavaSourceParser parser, BytecodeEmitter emitter,
    boolean hasValue) throws IOException
  {
    // The value is pushed regardless of hasValue.
    emitter.pushFloat(floatValue);
  }

  public ByteString toByteString()
  {
    return new ByteString(String.valueOf(floatValue));
  }

  public boolean hasSideEffects(Bindable context) throws CompilationException
  {
    return false;
  }

  /**
   * Boxes the value as a Float for callers that work through ConstantValue.
   */
  public Number toNumber()
  {
    return new Float(floatValue);
  }

  public CompileType getType()
  {
    return JavaResolver.floatType;
  }
}
