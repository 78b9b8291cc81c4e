/*
 * Holds a double taken from query text and writes it back as a numeric literal, so the query text
 * gets the value rather than the original spelling.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

/**
 * A numeric literal (type 1) written by String.valueOf, e.g. "1.5" or "1.0E10".
 */
public class DoubleLiteral extends QueryNode
{
  private double value;

  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK)
    throws CompilationException
  {
    // Whole values keep a trailing .0, so 3.0 becomes "3.0" and never "3".
    buffer.append(String.valueOf(this.value));
  }

  public int getType() {
    return 1;
  }

  public DoubleLiteral(CharString text, double value) {
    super(text, -1);
    this.value = value;
  }
}
