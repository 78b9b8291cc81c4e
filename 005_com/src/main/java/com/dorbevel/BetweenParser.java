/*
 * Parses a range test. The tokens before the keyword form the tested value, the first token after
 * it forms the lower bound, and the remaining tokens form the upper bound. Keyword matching is
 * case-insensitive, and the alternate keyword produces a negated test. All three parts must be
 * numeric, or compilation fails with a message naming the part at fault.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class BetweenParser
    implements ComplexOperatorParser
{

    public BetweenParser(String s, String s1)
    {
        keyword = new CharString(s);
        altKeyword = s1 != null ? new CharString(s1) : null;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsIgnoreCase(keyword) || altKeyword != null && charstring.equalsIgnoreCase(altKeyword);
    }

    public Expression parse(ExpressionParser expressionparser, CharString charstring, List list, List list1)
        throws CompilationException
    {
        // Negation depends on which keyword matched; when there is no alternate keyword the test
        // is never negated.
        boolean flag = altKeyword != null && altKeyword.equalsIgnoreCase(charstring);
        Expression expression = expressionparser.parse(list);
        // The lower bound is a single token, and everything after it goes to the upper-bound
        // parse.
        Expression expression1 = expressionparser.parse((CharString)list1.get(0));
        Expression expression2 = expressionparser.parse(list1.subList(1, list1.size()));
        if(!(expression instanceof DoubleValueProvider))
            throw new CompilationException("Expected numeric expression before 'between'");
        if(!(expression1 instanceof DoubleValueProvider))
            throw new CompilationException("Expected numeric expression to follow 'between'");
        if(!(expression2 instanceof DoubleValueProvider))
            throw new CompilationException("Expected numeric expression to follow 'and' in 'between' expression");
        else
            return new BetweenExpression((DoubleValueProvider)expression, (DoubleValueProvider)expression1, (DoubleValueProvider)expression2, flag);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        // This operator is built only through parse; the two-operand path throws InternalError.
        throw new InternalError("Should not be called, complex");
    }

    protected CharString keyword;
    protected CharString altKeyword;
}
