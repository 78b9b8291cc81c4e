/*
 * Turns "is null"-style tests into IsNullCondition objects: matches accepts the keyword or its
 * optional negated form ignoring case, and build checks that the left operand is a NameResolver
 * before wrapping it.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NullTestRule
  implements com.dorbevel.OperatorSpec
{
  protected CharString keyword,negatedKeyword;

  public boolean matches(CharString c){
    return c.equalsIgnoreCase(keyword)
           ||
         (negatedKeyword!=null
          &&
          c.equalsIgnoreCase(negatedKeyword));
  }

  public Marker4 build(ExpressionParser parser,
                    CharString operator,
                    Marker4 leftExpression,
                    Marker4 rightExpression
                    )throws CompilationException{

    if(!(leftExpression instanceof NameResolver))
      throw new CompilationException("Expected string expression for the left side of is [not] null"+
                " expression, not '"+leftExpression+'\'');

    // The flag is true for any operator other than the plain keyword, so the negated form yields a
    // negated test.
    return new IsNullCondition((NameResolver)leftExpression,
      !operator.equalsIgnoreCase(keyword));
  }

  public NullTestRule(String value,String negatedValue){
    // Only the plain keyword is lower-cased; matching ignores case either way.
    keyword = new CharString(value.toLowerCase());
    if(negatedValue!=null)
      negatedKeyword = new CharString(negatedValue);
  }
}
