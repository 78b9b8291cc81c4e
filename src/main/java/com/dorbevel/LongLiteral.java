/*
 * A query tree leaf holding a long constant, which appends its decimal form to the generated query
 * text and reports type code 1.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class LongLiteral extends QueryNode
{
  private long value;

  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK)
    throws CompilationException
  {
    buffer.append(String.valueOf(this.value));
  }

  public int getType() {
    return 1;
  }

  public LongLiteral(CharString text, long value) {
    super(text, -1);
    this.value = value;
  }
}
