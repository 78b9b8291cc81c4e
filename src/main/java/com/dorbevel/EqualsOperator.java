/*
 * Builds an equality test from two parsed operands and picks the node by their kind: both
 * WeightedScorer, both BooleanExpression or both NameResolver; any other pairing fails
 * compilation.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class EqualsOperator implements OperatorSpec {
    private String symbol;

    public boolean matches(CharString input) {
        // Unlike the keyword operators, this match is exact and case-sensitive.
        return input.contentEquals(symbol);
    }

    public Marker4 build(ExpressionParser parser, CharString marker, Marker4 left, Marker4 right)
        throws CompilationException
    {
        // The checks run in this order, so an operand of more than one kind is compared as a
        // number first.
        if (left instanceof WeightedScorer && right instanceof WeightedScorer)
            return new NumericEqualsCondition((WeightedScorer)left, (WeightedScorer)right);

        if (left instanceof BooleanExpression && right instanceof BooleanExpression)
            return new EqualityComparison((BooleanExpression)left, (BooleanExpression)right);

        if (left instanceof NameResolver && right instanceof NameResolver)
            return new StringEqualsCondition((NameResolver)left, (NameResolver)right);

        throw new CompilationException("Can only compare number <-> number, boolean <-> boolean or string <-> string");
    }

    public EqualsOperator(String symbol) {
        this.symbol = symbol;
    }
}
