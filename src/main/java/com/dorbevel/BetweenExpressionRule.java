/*
 * Builds a range condition for an infix between keyword and its optional negated form in the
 * expression parser. matches picks the rule by keyword, ignoring case. createExpression parses the
 * operand before the keyword, the first following token as the minimum and the remaining tokens as
 * the maximum. It wraps all three in a BetweenCondition once each is shown to be a WeightedScorer;
 * build is not used by this rule and throws.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class BetweenExpressionRule
  implements com.dorbevel.OperatorFactory
{
  protected CharString keyword,negatedKeyword;

  public boolean matches(CharString c){
    return c.equalsIgnoreCase(keyword)
           ||
         (negatedKeyword!=null
          &&
          c.equalsIgnoreCase(negatedKeyword));
  }

  /**
   * negated is true only when a negated form exists and the token equals it, ignoring case. tokens
   * must hold at least one element, since get(0) is read unconditionally. Only that first token
   * becomes the minimum, and everything from index 1 on is parsed as the maximum.
   */
  public Marker4 createExpression(ExpressionParser parser,CharString token,List preceedingTokens,java.util.List tokens)throws CompilationException{
    boolean negated = false;
    if(negatedKeyword!=null)
      negated = negatedKeyword.equalsIgnoreCase(token);

    Marker4 preceedingExpression = null;
    Marker4 minExpression = null;
    Marker4 maxExpression = null;

    preceedingExpression = parser.parse(preceedingTokens);
    minExpression = parser.parse((CharString)tokens.get(0));
    maxExpression = parser.parse(tokens.subList(1,tokens.size()));

    if(!(preceedingExpression instanceof WeightedScorer))
      throw new CompilationException("Expected numeric expression before 'between'");
    if(!(minExpression instanceof WeightedScorer))
      throw new CompilationException("Expected numeric expression to follow 'between'");
    if(!(maxExpression instanceof WeightedScorer))
      throw new CompilationException("Expected numeric expression to follow 'and' in 'between' expression");

    return new BetweenCondition((WeightedScorer)preceedingExpression,(WeightedScorer)minExpression,(WeightedScorer)maxExpression,negated);
  }

  public Marker4 build(ExpressionParser parser,
                    CharString operator,
                    Marker4 leftExpression,
                    Marker4 rightExpression
                    )throws CompilationException{

    throw new InternalError("Should not be called, complex");
  }

  /**
   * A null negation leaves negatedKeyword null, which matches and createExpression check before
   * use.
   */
  public BetweenExpressionRule(String value,String negation){

    keyword = new CharString(value);
    negatedKeyword = negation==null?null:new CharString(negation);
  }
}
