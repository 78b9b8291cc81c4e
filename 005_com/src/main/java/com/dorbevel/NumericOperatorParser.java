package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

/**
 * Numeric binary operator matched by exact token text. It accepts untyped operands, narrows them
 * to numeric providers and builds an expression from both, turning casts that fail into compile
 * errors.
 */
public class NumericOperatorParser extends BinaryOperator
{

    public NumericOperatorParser(String s)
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
        try
        {
            // Without a numeric left operand the operator is unary and yields the right operand.
            if(!(expression instanceof DoubleValueProvider) && expression1 instanceof DoubleValueProvider)
                return (DoubleValueProvider)expression1;
            else
                return apply(expressionparser, charstring, (DoubleValueProvider)expression, (DoubleValueProvider)expression1);
        }
        catch(ClassCastException classcastexception)
        {
            // With both operands numeric, the exception can only have come from inside the typed
            // apply, so it is rethrown unchanged. Otherwise it came from a cast and becomes a
            // compile error, for example a number combined with a string.
            if(expression instanceof DoubleValueProvider && expression1 instanceof DoubleValueProvider)
                throw classcastexception;
            else
                throw new CompilationException("Invalid operator arguments, expected a numeric value");
        }
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, DoubleValueProvider doublevalueprovider, DoubleValueProvider doublevalueprovider1)
        throws CompilationException
    {
        return new SumCostFunction(doublevalueprovider, doublevalueprovider1);
    }

    private String keyword;
}
