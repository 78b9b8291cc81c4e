/*
 * Prefix operator matched case-insensitively that wraps a boolean operand in a negating condition.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NotParser
    implements SelectorOperator
{

    public NotParser(String s)
    {
        keyword = s;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsIgnoreCase(keyword);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        // The operator takes only a right operand: the left must be a VoidExpression and the right
        // a boolean expression, and anything else fails to compile.
        if(!(expression instanceof VoidExpression) || !(expression1 instanceof BooleanExpression))
            throw new CompilationException("Invalid expression operators");
        else
            return new NotCondition((BooleanExpression)expression1);
    }

    private String keyword;
}
