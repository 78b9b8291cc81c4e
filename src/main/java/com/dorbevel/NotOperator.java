/*
 * Builds a TriStateNotCondition for a prefix keyword operator that is matched ignoring case.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NotOperator implements OperatorSpec {
    private String symbol;

    public boolean matches(CharString input) {
        return input.equalsIgnoreCase(symbol);
    }

    public Marker4 build(ExpressionParser context, CharString marker, Marker4 left, Marker4 right) throws CompilationException
    {
        // Prefix only: the parser passes VoidValue for an empty left side, so "a NOT b", or an
        // operand that is not boolean, fails compilation.
        if (left instanceof VoidValue && right instanceof BooleanExpression)
            return new TriStateNotCondition((BooleanExpression)right);

        throw new CompilationException("Invalid expression operators");
    }

    public NotOperator(String symbol) {
        this.symbol = symbol;
    }
}
