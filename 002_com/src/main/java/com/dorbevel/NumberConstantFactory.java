/*
 * Turns numeric tokens into DoubleValue constants for the expression parser. isOperator accepts
 * any token Double.parseDouble can read. createExpression builds the constant only when both
 * operands are VoidValue and throws a CompilationException otherwise.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumberConstantFactory implements SelectorOperatorTable
{

 public Marker2 createExpression(ExpressionParser parser, 
              CharString            token,
              Marker2              left,
              Marker2              right) 
 throws CompilationException
 {
  if (left instanceof VoidValue && right instanceof VoidValue)
    return new DoubleValue(Double.parseDouble(token.toString()));
  else
   throw new CompilationException("No args should be passed to a constant ("+
                 left+", "+right+")");
 }

 public boolean isOperator(CharString token)
 {
  try
  {
   Double.parseDouble(token.toString());
   return true;
  } catch (NumberFormatException nfe){}
  return false;
 }
  
};
