/*
 * Grammar entry: matches recognises its token, and build turns it and its operands into a parsed
 * node.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public interface OperatorSpec
{
  boolean matches (CharString token);

  Marker4 build (ExpressionParser parser, CharString operator, Marker4 op1, Marker4 op2)
      throws CompilationException;
}
