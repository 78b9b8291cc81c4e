/*
 * Binary operator matched by exact token text; its apply overload receives both operands already
 * typed as numeric providers and builds one expression from them.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericAddParser extends BinaryOperator
{

    public NumericAddParser(String s)
    {
        keyword = s;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsString(keyword);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, DoubleValueProvider doublevalueprovider, DoubleValueProvider doublevalueprovider1)
        throws CompilationException
    {
        return new GreaterThanCondition(doublevalueprovider, doublevalueprovider1);
    }

    private String keyword;
}
