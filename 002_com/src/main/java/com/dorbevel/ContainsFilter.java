/*
 * Text rule recognised when a token matches the constructor's pattern string; it builds an
 * InvertedFilter over the right operand.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ContainsFilter
implements TextRule
{
  private String pattern;

  public Marker2 createExpression( ExpressionParser parser, CharString tk, Marker2 left, Marker2  right )
  throws CompilationException
  {
    // The left operand must be a VoidValue and the right a Resolvable; any other combination fails
    // compilation.
    if( !(left instanceof VoidValue ) || ( right instanceof Resolvable == false ) )
    {
      throw new CompilationException( "Invalid expression operators" );
    }
    return new InvertedFilter( (Resolvable) right );
  }
  
  public ContainsFilter( String string )
  {
    this.pattern = string;
  }
  
  public boolean isOperator( CharString tk )
  {
    return tk.matchesString(pattern);
  }
}
