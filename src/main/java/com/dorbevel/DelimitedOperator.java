/*
 * Handles a bracketed subexpression. A token that begins with the start delimiter and ends with
 * the end delimiter is stripped of both, and its inner text is parsed again by the same
 * ExpressionParser; the operand slots are ignored.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class DelimitedOperator implements OperatorSpec
{
  private CharString startDelimiter;
  private CharString endDelimiter;

  /** @inheritDoc */
  public boolean matches( CharString token )
  {
    return token.startsWith(startDelimiter) &&
      token.endsWith(endDelimiter);
  }

  /** @inheritDoc */
  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    // Example with delimiters ( and ): the token (a+b) yields the substring from 1 to length-1, so
    // the parser receives a+b.
    return parser.parse
      (
        token.substring
          (
            startDelimiter.length(),
            token.length() - endDelimiter.length()
          )
      );
  }

  public DelimitedOperator
    ( String startDelimiter, String endDelimiter )
  {
    this.startDelimiter = new CharString(startDelimiter);
    this.endDelimiter = new CharString(endDelimiter);
  }
}
