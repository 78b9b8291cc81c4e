/*
 * Reads a private field of an outer class by calling a static accessor method on that class. For a
 * static field, previous is evaluated only for its side effects and nothing is pushed for it. For
 * an instance field, previous is pushed as the accessor's argument.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class PrivateOuterGetFieldExpression
    extends GetFieldExpression
{

  public PrivateOuterGetFieldExpression(CompiledClass outer, ByteString accessorName)
  {
    super();
    outerType = outer;
    this.accessorName = accessorName;
  }

  public void emit(CodeGenerator generator, BytecodeOutput outf, boolean withResult)
       throws IOException, CompilationException
  {
    // The field type decides the final invokeStatic argument, which is different for double and
    // long than for all other types.
    JavaType fType = field.getVariableType();
    // static field
    if ((field.getModifiers() & 8) != 0) {
      if (previous != null)
        generator.emitExpression(previous, outf, false);
      outf.invokeStatic(outerType.getInternalName(false)
          , accessorName
          , outerType.getAccessorSignature(field, false)
          , fType==Types.DOUBLE || fType==Types.LONG ? -2 : -1);
    } else {
      generator.emitExpression(previous, outf, true);
      outf.invokeStatic(outerType.getInternalName(false)
          , accessorName
          , outerType.getAccessorSignature(field, false)
          , fType==Types.DOUBLE || fType==Types.LONG ? -1 : 0);
    }
    // When the caller does not use the value, it is popped with the width of its type.
    if (!withResult)
      Types.popValue(outf, getType());
  }

  public CompiledClass outerType;
  public ByteString accessorName;
}
