/*
 * Inequality operator matched by exact token text that chooses an evaluator from the kinds of its
 * operands, checking numeric, then string, then boolean. When the kinds differ, it reports what
 * the right operand should have been.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NotEqualsParser
    implements SelectorOperator
{

    public NotEqualsParser(String s)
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
        // The order matters when an operand implements more than one provider interface: numeric
        // wins over string, and string over boolean.
        if(expression instanceof DoubleValueProvider && expression1 instanceof DoubleValueProvider)
            return new NumericEvaluator((DoubleValueProvider)expression, (DoubleValueProvider)expression1);
        if(expression instanceof StringValueProvider && expression1 instanceof StringValueProvider)
        {
            if(!(expression1 instanceof StringValueProvider))
                throw new CompilationException("Expected string expression");
            else
                return new EqualsEvaluator((StringValueProvider)expression, (StringValueProvider)expression1);
        }
        if(expression instanceof BooleanExpression && expression1 instanceof BooleanExpression)
        {
            if(!(expression1 instanceof BooleanExpression))
                throw new CompilationException("Expected boolean expression");
            else
                return new ValueMismatchComparator((BooleanExpression)expression, (BooleanExpression)expression1);
        }
        // This point is reached only when the two operands differ in kind; the message names the
        // kind of the left operand. For example, a numeric left with a string right reports that a
        // numeric expression was expected.
        if(expression instanceof DoubleValueProvider)
            throw new CompilationException("Expected numeric expression after <>");
        if(expression instanceof StringValueProvider)
            throw new CompilationException("Expected string expression after <>");
        if(expression instanceof BooleanExpression)
            throw new CompilationException("Expected boolean expression after <>");
        else
            throw new CompilationException("Expected numeric, string or boolean expression as <> operator arguments");
    }

    private String keyword;
}
