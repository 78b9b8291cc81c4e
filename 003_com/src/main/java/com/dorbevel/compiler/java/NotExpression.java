/*
 * Represents logical negation of a boolean expression. Source output prefixes the operand with
 * "!". Code generation evaluates the operand and turns 0 into 1 and 1 into 0 with arithmetic.
 * Rewriting folds a negated boolean literal into a new literal.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class NotExpression
    extends JavaExpression
{

  public void writeSource(StringBuffer sb, String s, boolean flag)
  {
    sb.append("!");
    // Passing true asks the operand to parenthesize itself where it supports that, so a comparison
    // prints as !(a < b).
    linked.writeSource(sb, s, true);
    return;
  }

  public NotExpression(ByteString linenumber, JavaExpression linked)
  {
    super(linenumber);
    this.linked = linked;
  }

  public JavaExpression getLinked()
  {
    return linked;
  }

  public void emit(CodeGenerator generator, BytecodeOutput outf, boolean withResult)
       throws IOException, CompilationException
  {
    linked.getType();
    generator.emitExpression(linked, outf, true);
    // !x is computed as -x + 1
    outf.write(116);
    // For x = 1 the stack holds -1, and adding 1 leaves 0; for x = 0 it leaves 1. The result is
    // therefore only a boolean when the operand is exactly 0 or 1.
    outf.pushInt(1);
    outf.writeOpcode(96, false);
  }

  public JavaExpression rewrite(CompiledClass parent)
    throws CompilationException
  {
    // The operand is rewritten first so that folding sees its simplified form; for example, !(1 <
    // 2) has its operand folded to a literal before negate is applied.
    linked = parent.rewriteExpression(linked);
    if (linked instanceof BooleanLiteralExpression)
      return ((BooleanLiteralExpression)linked).negate();
    else
      return this;
  }

  public boolean usesVariable(Variable var)
    throws CompilationException
  {
    return linked.usesVariable(var);
  }

  public JavaType getType()
    throws CompilationException
  {
    return Types.BOOLEAN;
  }

  public JavaExpression linked;

}
