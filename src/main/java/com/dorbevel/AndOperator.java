/*
 * Matches its symbol ignoring case and, when given two boolean operands, builds a TriStateCombiner
 * node from them.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class AndOperator extends BooleanOperator {
    private String symbol;

    public boolean matches(CharString input) {
        // Case-insensitive, so "and" and "And" split the token list as well.
        return input.equalsIgnoreCase(symbol);
    }

    public Marker4 createExpression(ExpressionParser context, CharString marker, BooleanExpression left, BooleanExpression right) throws CompilationException
    {
        return new TriStateCombiner(left, right);
    }

    public AndOperator(String symbol) {
        this.symbol = symbol;
    }
}
