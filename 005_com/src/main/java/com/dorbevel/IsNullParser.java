/*
 * Builds a null test from the left operand. The main keyword gives the plain test, and any other
 * matched token gives the negated one.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class IsNullParser
    implements SelectorOperator
{

    public IsNullParser(String s, String s1)
    {
        // Only the main keyword is lower-cased; matching is case-insensitive in any case.
        keyword = new CharString(s.toLowerCase());
        if(s1 != null)
            altKeyword = new CharString(s1);
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsIgnoreCase(keyword) || altKeyword != null && charstring.equalsIgnoreCase(altKeyword);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        if(expression instanceof StringValueProvider)
            return new IsNullExpression((StringValueProvider)expression, !charstring.equalsIgnoreCase(keyword));
        else
            throw new CompilationException((new StringBuffer()).append("Expected string expression for the left side of is [not] null expression, not '").append(expression).append("'").toString());
    }

    protected CharString keyword;
    protected CharString altKeyword;
}
