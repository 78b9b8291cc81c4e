/*
 * Recognizes quoted string literals in selector expressions and turns them into constant
 * StringValue operands.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class StringLiteralParser
  implements SelectorOperatorTable
{
  public Marker2 createExpression (ExpressionParser p, CharString operator,
                                   Marker2 l, Marker2 r)
       throws CompilationException
  {
    // Drops the first and last characters, so 'abc' becomes abc. The l and r operands are not
    // used.
    return new StringValue (operator.substring (1, operator.length () - 1));
  }

  public boolean isOperator (CharString operator)
  {
    // Both ends must carry the same quote kind, single or double. "" passes as an empty literal,
    // while a lone quote fails this length check.
    if (operator.length () < 2)
      return false;

    return (operator.charAt (0) == '"' && operator.charAt (operator.length () - 1) == '"') ||
      (operator.charAt (0) == '\'' && operator.charAt (operator.length () - 1) == '\'');
  }
}
