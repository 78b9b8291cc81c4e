/*
 * Matches one fixed name, either exactly or ignoring case depending on ignoreCase, and turns it
 * into an IntIdentifier for an index fixed at construction. The operand slots and the parser are
 * ignored, so every match yields the same index.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ParameterReference implements OperatorSpec
{
  private String operatorToken;
  private boolean ignoreCase;
  /**
   * Copied into each IntIdentifier that build creates.
   */
  private int index;

  /** @inheritDoc */
  public boolean matches( CharString token )
  {
    if (ignoreCase)
    {
      return token.equalsIgnoreCase(operatorToken);
    }
    else
    {
      return token.contentEquals(operatorToken);
    }
  }

  /** @inheritDoc */
  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    return new IntIdentifier(index);
  }

  public ParameterReference
    ( String operatorToken, boolean ignoreCase, int index )
  {
    this.operatorToken = operatorToken;
    this.ignoreCase = ignoreCase;
    this.index = index;
  }
}
