/*
 * Loads the enclosing-instance reference of an inner object: nested is evaluated, and the field
 * named JavaTypes.outerFieldName on nested's type is read with type as its field type. The value
 * is popped when the caller does not keep it. writeSource prints nothing, and usesVariable is
 * always false.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class GetOuterExpression extends JavaExpression
{
  public JavaType type;
  public JavaExpression nested;

  public void writeSource(StringBuffer buffer, String indent, boolean flag)
  {
  }

  public GetOuterExpression(byte[] data, int offset, int length, JavaType type, JavaExpression nested) {
    super(data, offset, length);
    this.type = type;
    this.nested = nested;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer, boolean keepResult) throws IOException, CompilationException
  {
    // nested is always kept on the stack, because the field read needs its object there.
    this.nested.emit(generator, writer, true);

    writer.emitGetField(this.nested.getType().getEncodedName(false), JavaTypes.outerFieldName, this.type.getEncodedName(true), false);

    // The field read has no side effect, but it is still emitted and then popped.
    if (!keepResult)
      writer.emitPop();
  }

  public boolean usesVariable(ExpressionFilter filter)
  {
    return false;
  }

  public JavaType getType() {
    return this.type;
  }
}
