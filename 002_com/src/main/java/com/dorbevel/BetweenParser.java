/*
 * Parses a range test into a BetweenExpression, where the left operand and both bounds must be
 * numeric. isOperator matches the keyword without regard to case. parseContextual builds the
 * expression from the token lists on either side of the keyword. The two-operand createExpression
 * throws InternalError if it is reached.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class BetweenParser implements ContextualOperator
{
  public Marker2 createExpression(ExpressionParser expParser,
                                  CharString input,
                                  Marker2 left,
                                  Marker2 right)
    throws CompilationException
  {
    throw new InternalError("Should not be called, complex");
  }

  public Marker2 parseContextual(ExpressionParser expParser,
                                 CharString input,
                                 List subsetLeft,
                                 List subsetRight)
    throws CompilationException
  {
    // The whole left-hand token list is parsed as a single expression.
    Marker2 left = expParser.parseTokens(subsetLeft);

    // Only the first right-hand element becomes the lower bound, and it must be a CharString.
    // subsetRight must be non-empty, or get(0) throws.
    Marker2 from = expParser.parse((CharString)subsetRight.get(0));

    // Every token after the first one forms the upper-bound expression.
    Marker2 to = expParser.parseTokens(subsetRight.subList(1,subsetRight.size()));

    // The type checks come after all three parses, so a parse failure in any operand is reported
    // before a type mismatch.
    if (!(left instanceof DoubleExtractor))
    {
      throw new CompilationException("Expected numeric expression before 'between'");
    }


    if (!(from instanceof DoubleExtractor))
    {
      throw new CompilationException("Expected numeric expression to follow 'between'");
    }

    if (!(to instanceof DoubleExtractor))
    {
      throw new CompilationException("Expected numeric expression to follow 'and' in 'between' expression");
    }

    return new BetweenExpression((DoubleExtractor)left,
                                 (DoubleExtractor)from,
                                 (DoubleExtractor)to);
  }

  protected CharString keyword;

  public boolean isOperator(CharString input)
  {
    CharString lowerInput = input.toLowerCase();

    // The keyword was lowercased in the constructor and the input is lowercased here, so a parser
    // built with "between" also matches "BETWEEN".
    return lowerInput.contentEquals(keyword);
  }

  public BetweenParser(String keyword)
  {
    this.keyword = new CharString(keyword.toLowerCase());
  }
}
