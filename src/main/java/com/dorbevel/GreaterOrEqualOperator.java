/*
 * Turns a ">=" token into a greater-or-equal node over two numeric operands. It sits before "+" in
 * ExpressionParser's table, so "a + 1 >= b" splits at ">=" first.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class GreaterOrEqualOperator extends AbstractOperator {
    private String symbol;

    /**
     * Exact match on ">=", which tokenize keeps as one token rather than ">" followed by "=".
     */
    public boolean matches(CharString input) {
        return input.contentEquals(symbol);
    }

    public Marker4 applyNumericOperator(ExpressionParser parser, CharString marker, WeightedScorer left, WeightedScorer right)
        throws CompilationException
    {
        // Left is parsed from the tokens before ">=" and right from those after it, so the
        // operands keep their source order.
        return new GreaterOrEqualCondition(left, right);
    }

    public GreaterOrEqualOperator(String symbol) {
        this.symbol = symbol;
    }
}
