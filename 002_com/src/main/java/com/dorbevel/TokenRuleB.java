/*
 * Matches tokens equal to the keyword given at construction and turns the two numeric operands
 * into a NumericLessEqualCondition; the parser and token take no part in the result.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class TokenRuleB extends NumericOperator
{

 private String keyword;
 
 public TokenRuleB(String key)
 {this.keyword = key;}

 public Marker2 applyNumeric(ExpressionParser  parser, CharString token, 
    DoubleExtractor first, DoubleExtractor second) 
    throws CompilationException
 {
    return new NumericLessEqualCondition(first, second);
 }

 public boolean isOperator(CharString token)
 {return token.matchesString(keyword);}
 
}
