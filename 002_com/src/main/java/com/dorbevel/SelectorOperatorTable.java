/*
 * Parser entry: isOperator tests whether a token belongs to it; createExpression builds the
 * expression from the text and operands.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public interface SelectorOperatorTable
{
    public Expression createExpression(ExpressionParser parser, CharString text, Expression operand1, Expression operand2)
          throws CompilationException;

    public boolean isOperator(CharString token);
}
