/*
 * Recognizes tokens wrapped in matching double or single quotes and builds a ConstantString from
 * the text between them.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class StringLiteralParser implements OperatorSpec
{
  public boolean matches( CharString token )
  {
    // Shorter tokens are rejected, so a lone quote character is never taken as both the opening
    // and the closing quote.
    if (token.length() < 2)
    {
      return false;
    }

    return token.charAt(0) == '"' &&
      token.charAt(token.length() - 1) == '"'
      ||
      token.charAt(0) == '\'' &&
        token.charAt(token.length() - 1) == '\'';
  }

  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    return parseStringLiteral(token);
  }

  public static ConstantString parseStringLiteral( CharString token )
  {
    token = token.substring(1, token.length() - 1);

    // Doubled single quotes are passed to StringUtils.replaceString to be reduced to one. This
    // runs for both quote styles and is skipped when the text holds no single quote.
    if (token.indexOf('\'') >= 0)
    {
      token = new CharString(StringUtils.replaceString(token.toString(), "''", "'"));
    }

    return new ConstantString(token);
  }
}
