/*
 * Wraps one expression used as a statement: emit evaluates it and leaves no value on the stack,
 * rewrite replaces it with what the optimizer returns, usesVariable defers to it, and writeSource
 * prints it followed by ";". A null expression makes an empty statement, which emits nothing and
 * prints only the indent and ";".
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ExpressionStatement extends JavaStatement
{
  public JavaExpression expression;
  public boolean sensitive;

  public ExpressionStatement(byte[] data, int offset, int length)
  {
    super(data, offset, length);
  }

  public ExpressionStatement(JavaExpression expression) {
    this.expression = expression;
    if (this.expression != null) {
      this.data = this.expression.data;
      this.offset = this.expression.offset;
      this.length = this.expression.length;

      // The statement takes its source position from the expression, and an offset of 0 raises
      // InternalError naming the expression's source, so each statement built this way carries a
      // real position.
      if (this.offset == 0)
        throw new InternalError(new StringBuffer().append("offset was 0 for ").append(expression.toSource()).toString());
    }
  }

  public ExpressionStatement(ByteString source, JavaExpression expression, boolean sensitive) {
    super(source);

    this.expression = expression;
    this.sensitive = sensitive;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer) throws IOException, CompilationException
  {
    // keepResult false, because a statement's value is not used.
    if (this.expression != null)
      generator.emitExpression(this.expression, writer, false);
  }

  public JavaStatement rewrite(ExpressionOptimizer optimizer, BlockContext block, int index)
    throws CompilationException
  {
    if (this.expression != null) {
      // The optimizer may return a different node; storing it lets emit, usesVariable and
      // writeSource see the replacement.
      this.expression = optimizer.optimize(this.expression);
    }
    return this;
  }

  public void setExpression(JavaExpression expression)
  {
    this.expression = expression;
  }

  public JavaExpression getExpression() {
    return this.expression;
  }

  public boolean usesVariable(ExpressionFilter filter) throws CompilationException
  {
    if (this.expression != null) {
      return this.expression.usesVariable(filter);
    }
    return false;
  }

  public void writeSource(StringBuffer buffer, String indent)
  {
    buffer.append(indent);

    if (this.expression != null)
      this.expression.writeSource(buffer, indent, false);

    buffer.append(";\n");
  }
}
