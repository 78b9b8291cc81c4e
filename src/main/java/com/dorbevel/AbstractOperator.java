package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

/**
 * Base for binary operators whose two operands must both be WeightedScorer values.
 */
public abstract class AbstractOperator implements OperatorSpec
{
  public Marker4 build(ExpressionParser parser, CharString token, Marker4 op1, Marker4 op2)
   throws CompilationException
  {
    // Operands that are not numeric are reported as a compilation error
    try
    {
      return applyNumericOperator(parser,token,(WeightedScorer)op1,(WeightedScorer)op2);
    } 
    catch(ClassCastException ccex)
    {
      // A ClassCastException thrown inside applyNumericOperator with valid operands is rethrown
      // unchanged and not reported as a compile error.
      if(!(op1 instanceof WeightedScorer) || !(op2 instanceof WeightedScorer))
      {
        throw new CompilationException("Invalid operator arguments, expected a numeric value");
      }
      else
      {
        throw ccex;
      }
    }
  }

  /**
   * Applies this numeric operator to the given operands and returns the result.
   *
   * @param parser the parser in use.
   * @param token the operator.
   * @param op1 the first operand.
   * @param op2 the second operand.
   * @return the result of applying the operator.
   */
  public abstract Marker4 applyNumericOperator(ExpressionParser parser, CharString token, WeightedScorer op1, WeightedScorer op2)
    throws CompilationException;
}
