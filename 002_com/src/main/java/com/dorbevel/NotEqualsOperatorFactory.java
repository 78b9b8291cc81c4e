/*
 * Parser table entry for the not-equals operator: it matches tokens that start with a configured
 * pattern and turns two parsed operands into a comparison node. The node type follows the operand
 * types, tested in a fixed order: numeric, then string, then boolean. When the operands don't form
 * a matching pair, the error message is chosen from the left operand's type.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NotEqualsOperatorFactory implements SelectorOperatorTable
{
  private String pattern;

  /**
   * Prefix match: with pattern "<>", any token beginning with "<>" is accepted.
   */
  public boolean isOperator(CharString o)
  {
    return o.startsWith(pattern);
  }

  public Marker2 createExpression(ExpressionParser parser, CharString o, Marker2 left, Marker2 right)
      throws CompilationException
  {
    // Numeric is tried first, so two ParameterExpression operands, which implement all three
    // extractor types, always become a NumericPairComparator.
    if(left instanceof DoubleExtractor && right instanceof DoubleExtractor)
      return new NumericPairComparator((DoubleExtractor)left, (DoubleExtractor)right);
    else
    if(left instanceof StringExtractor && right instanceof StringExtractor)
    {
      if(!(right instanceof StringExtractor))
        throw new CompilationException("Expected string expression");

      return new TwoFieldComparator((StringExtractor)left, (StringExtractor)right);
    }
    else
    if(left instanceof Resolvable && right instanceof Resolvable)
    {
      if(!(right instanceof Resolvable))
        throw new CompilationException("Expected boolean expression");

      return new DifferenceComparator((Resolvable)left, (Resolvable)right);
    }
    else
      if(left instanceof DoubleExtractor)
        throw new CompilationException("Expected numeric expression after <>");
      else
        if(left instanceof StringExtractor)
          throw new CompilationException("Expected string expression after <>");
        else
          if(left instanceof Resolvable)
            throw new CompilationException("Expected boolean expression after <>");
          else
            throw new CompilationException("Expected numeric, string or boolean "+
              "expression as <> operator arguments");
  }

  public NotEqualsOperatorFactory(String pattern)
  {
    this.pattern = pattern;
  }
}
