/*
 * Operator table entry matched by exact token text. apply wraps the two Resolvable operands, left
 * then right, in a MergedFlagFunction. It performs no operand type check here.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class StringContainsOperator
    extends BinaryOperator
{
    private String text;

    public boolean isOperator(CharString input)
    {
        // A token matches only when equalsText accepts the text given to the constructor.
        return input.equalsText(text);
    }

    public Marker2 apply(ExpressionParser expParser,
                            CharString input,
                            Resolvable left, Resolvable right)
        throws CompilationException
    {
        return new MergedFlagFunction(left, right);
    }

    public StringContainsOperator (String text)
    {
        this.text = text;
    }
}
