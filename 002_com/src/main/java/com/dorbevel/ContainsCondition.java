/*
 * Binary operator recognised when a token matches the pattern string given at construction;
 * applying it combines both operands into a MergedFilter.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ContainsCondition
extends BinaryOperator
{
  private String pattern;

  public Marker2 apply( ExpressionParser parser,
    CharString tk, Resolvable left, Resolvable right )
  throws CompilationException
  {
    return new MergedFilter( left, right );
  }
  
  public ContainsCondition( String string )
  {
    this.pattern = string;
  }
  
  public boolean isOperator( CharString tk )
  {
    return tk.matchesString(pattern);
  }
}
