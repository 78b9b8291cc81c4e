package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

/**
 * A numeric literal (type 1) written as its decimal value, e.g. 42 as "42".
 */
public class LongLiteral extends QueryNode
{
  private long value;

  public void appendTo(EjbQlParser paramEjbQlParser, StringBuffer paramStringBuffer, boolean paramBoolean)
    throws CompilationException
  {
    paramStringBuffer.append(String.valueOf(this.value));
  }

  public int getType() {
    return 1;
  }

  public LongLiteral(CharString paramCharString, long paramLong) {
    super(paramCharString, -1);
    this.value = paramLong;
  }
}
