/*
 * Recognises quoted tokens and turns them into TextConstant expressions. matchesToken accepts a
 * token of at least two characters that starts and ends with the same quote, single or double, and
 * apply ignores both operand expressions and unquotes the token.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class QuotedLiteralParser
  implements SelectorOperator
{
  public boolean matchesToken(CharString paramCharString)
  {
    if (paramCharString.getLength() < 2)
      return false;
    return ((paramCharString.charAt(0) == '"') && (paramCharString.charAt(paramCharString.getLength() - 1) == '"')) || ((paramCharString.charAt(0) == '\'') && (paramCharString.charAt(paramCharString.getLength() - 1) == '\''));
  }

  public Expression apply(ExpressionParser paramExpressionParser, CharString paramCharString, Expression paramExpression1, Expression paramExpression2) throws CompilationException
  {
    return unquote(paramCharString);
  }

  public static TextConstant unquote(CharString paramCharString) {
    // Drops the first and last characters, so 'it''s' becomes it''s before the doubled quote
    // collapses to it's; the collapse also runs for double-quoted tokens.
    paramCharString = paramCharString.slice(1, paramCharString.getLength() - 1);
    if (paramCharString.indexOf('\'') >= 0)
    {
      // doubled single quotes stand for one literal quote
      paramCharString = new CharString(StringUtils.replace(paramCharString.toString(), "''", "'"));
    }

    return new TextConstant(paramCharString);
  }
}
