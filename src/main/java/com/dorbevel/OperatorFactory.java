package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

/**
 * A spec that builds from whole operator and argument lists rather than from one left and one
 * right operand.
 */
public interface OperatorFactory extends OperatorSpec
{
  /**
   * Builds the expression for the token from the two given lists.
   */
  Marker4 createExpression
    ( ExpressionParser parser, CharString token,
      List operators, List arguments
    ) throws CompilationException;
}
