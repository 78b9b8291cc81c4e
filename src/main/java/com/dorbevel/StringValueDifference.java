/*
 * Compares two resolved strings, returning 0 when equal, 1 when different, and 2 when either side
 * resolves to null; both sides are resolved before any check.
 */
package com.dorbevel;

public class StringValueDifference
        implements BooleanExpression {
    private NameResolver left;
    private NameResolver right;

    @Override

    public int evaluate(Variables evaluator) {
        String leftValue = left.resolveName(evaluator);
        String rightValue = right.resolveName(evaluator);
        if (leftValue == null || rightValue == null)
            return 2;
        return leftValue.equals(rightValue) ? 0 : 1;
    }

    public StringValueDifference(NameResolver l, NameResolver r) {
        left = l;
        right = r;
    }
}
