/*
 * Turns a ">" token into a greater-than node over two numeric operands. It sits before "-" in
 * ExpressionParser's table, so "a > b - 1" splits at ">" first.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class GreaterThanOperator extends AbstractOperator {
    private String symbol;

    /**
     * Exact match. tokenize makes ">=" a single token, so this never sees the ">" of ">=".
     */
    public boolean matches(CharString input) {
        return input.contentEquals(symbol);
    }

    public Marker4 applyNumericOperator(ExpressionParser parser, CharString marker, WeightedScorer left, WeightedScorer right)
        throws CompilationException
    {
        // Left is parsed from the tokens before ">" and right from those after it, so "a > b"
        // tests whether a exceeds b.
        return new GreaterThanComparison(left, right);
    }

    public GreaterThanOperator(String symbol) {
        this.symbol = symbol;
    }
}
