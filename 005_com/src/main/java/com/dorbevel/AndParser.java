/*
 * Operator parser that recognises its keyword case-insensitively and builds a single boolean
 * condition from two operands that are already typed as boolean expressions.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class AndParser extends AbstractBinaryOperator
{

    public AndParser(String s)
    {
        keyword = s;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsIgnoreCase(keyword);
    }

    public Expression applyTyped(ExpressionParser expressionparser, CharString charstring, BooleanExpression booleanexpression, BooleanExpression booleanexpression1)
        throws CompilationException
    {
        return new OrCondition(booleanexpression, booleanexpression1);
    }

    private String keyword;
}
