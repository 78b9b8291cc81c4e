/*
 * Marks an empty token list; ExpressionParser.parse returns it when there is nothing left to
 * parse.
 */
package com.dorbevel;

public class VoidExpression
    implements Expression
{
  public String toString()
  {
    return "[void]";
  }
}
