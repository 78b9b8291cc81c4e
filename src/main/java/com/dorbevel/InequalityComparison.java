/*
 * A boolean expression that evaluates both operands, left first and then right, and returns 1 when
 * their integer results differ and 0 when they match.
 */
package com.dorbevel;

public class InequalityComparison
        implements BooleanExpression {
    private BooleanExpression left;
    private BooleanExpression right;

    @Override

    public int evaluate(Variables evaluator) {
        int leftResult = left.evaluate(evaluator);
        int rightResult = right.evaluate(evaluator);
        int equal = leftResult == rightResult ? 1 : 0;
        return 1 - equal;
    }

    public InequalityComparison(BooleanExpression l, BooleanExpression r) {
        left = l;
        right = r;
    }
}
