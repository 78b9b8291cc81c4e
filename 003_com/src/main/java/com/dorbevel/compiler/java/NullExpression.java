/*
 * Represents the null literal, which prints as "null", has type Types.NULL and reads no variables.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.CodeGenerator;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class NullExpression
    extends JavaExpression
{

  public void writeSource(StringBuffer sb, String s, boolean flag)
  {
    sb.append("null");
    return;
  }

  public NullExpression(byte linenumber[], int offset, int l)
  {
    super(linenumber, offset, l);
  }

  public void emit(CodeGenerator generator, BytecodeOutput outf, boolean flag)
       throws IOException, CompilationException
  {
    // A null reference is pushed only when the caller needs a result; with flag false nothing is
    // emitted, since the literal has no side effects.
    if(flag)
      outf.pushNull();
    return;
  }

  public boolean usesVariable(Variable var)
    throws CompilationException
  {
    return false;
  }

  public JavaType getType()
  {
    return Types.NULL;
  }
}
