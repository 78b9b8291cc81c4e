/*
 * Equality operator matched by exact token text that chooses a comparison from the kinds of its
 * two operands.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class EqualsParser
    implements SelectorOperator
{

    public EqualsParser(String s)
    {
        keyword = s;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsString(keyword);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        // The order of the checks matters when an operand implements more than one provider
        // interface: numeric comparison wins over boolean, and boolean over string. Mixed kinds,
        // such as a number against a string, fail at compile time.
        if(expression instanceof DoubleValueProvider && expression1 instanceof DoubleValueProvider)
            return new NumericEqualityOperator((DoubleValueProvider)expression, (DoubleValueProvider)expression1);
        if(expression instanceof BooleanExpression && expression1 instanceof BooleanExpression)
            return new BooleanEqualityOperator((BooleanExpression)expression, (BooleanExpression)expression1);
        if(expression instanceof StringValueProvider && expression1 instanceof StringValueProvider)
            return new StringEqualityOperator((StringValueProvider)expression, (StringValueProvider)expression1);
        else
            throw new CompilationException("Can only compare number <-> number, boolean <-> boolean or string <-> string");
    }

    private String keyword;
}
