/*
 * Recognises a null-check keyword, or an optional alternate, without regard to case. It builds a
 * MessageFilter2 over a string-valued left operand. The boolean passed to it records which keyword
 * matched.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NullCheckParser implements SelectorOperatorTable
{
  protected CharString keyword;
  /**
   * This is null when no alternate was given, and isOperator then matches only the primary
   * keyword.
   */
  protected CharString alternateKeyword;

  public Marker2 createExpression(ExpressionParser expParser,
                                  CharString input,
                                  Marker2 left,
                                  Marker2 right)
    throws CompilationException
  {
    // Only the left operand is checked and used, and it must be a StringExtractor.
    if (!(left instanceof StringExtractor))
    {
      throw new CompilationException("Expected string expression for the left side of is [not] null expression, not '"+left+"'");
    }

    // The flag is false when the primary keyword matched and true otherwise, which means the
    // alternate matched.
    return new MessageFilter2((StringExtractor)left,
                                               !input.equalsIgnoreCase(keyword));
  }

  public boolean isOperator(CharString input)
  {
    return input.equalsIgnoreCase(keyword) ||
      ( (alternateKeyword != null) &&
        input.equalsIgnoreCase(alternateKeyword));
  }

  public NullCheckParser(String op, String alternateOp)
  {
    this.keyword = new CharString(op.toLowerCase());

    if (alternateOp != null)
    {
      this.alternateKeyword = new CharString(alternateOp);
    }
  }

}
