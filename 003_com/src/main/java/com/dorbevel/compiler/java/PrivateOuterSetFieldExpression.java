/*
 * Writes a private field of an outer class through a named accessor method on that class. It
 * reuses the inherited SetFieldExpression generation and only supplies the outer class and the
 * accessor name.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class PrivateOuterSetFieldExpression extends SetFieldExpression
{

  public PrivateOuterSetFieldExpression(byte[] linenumber
                                      , int offset
                                      , int l
                                      , JavaExpression previous
                                      , Variable field
                                      , JavaExpression value
                                      , CompiledClass outer
                                      , ByteString accessorName)
  {
    super(linenumber, offset, l, previous, field, value);
    this.outer = outer;
    this.accessorName = accessorName;
  }

  /**
   * Generation is delegated to the inherited generate with outer and accessorName, so both must be
   * set, as the constructor does.
   */
  public void emit(CodeGenerator generator, BytecodeOutput outf, boolean withResult)
       throws IOException, CompilationException
  {
    generate(generator, outf, withResult, outer, accessorName);
  }

  /**
   * Class that owns the accessor method named by accessorName.
   */
  public CompiledClass outer;
  public ByteString accessorName;
}
