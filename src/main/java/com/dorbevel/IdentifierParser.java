/*
 * Catch-all operand parser that accepts every token and turns it into a ParameterReference2
 * variable reference. Before that it drops one leading + and rejects any name the parser reports
 * as a function.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class IdentifierParser implements OperatorSpec
{
  public boolean matches( CharString token )
  {
    return true;
  }

  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    if (token.startsWith("+"))
    {
      // Example: +rate becomes rate before the function check.
      token = token.substring(1);
    }

    if (parser.isFunction(token))
    {
      throw new CompilationException
        ("'" + token +
          "' is a reserved identifier, cannot be used as variable names");
    }

    return new ParameterReference2(token);
  }
}
