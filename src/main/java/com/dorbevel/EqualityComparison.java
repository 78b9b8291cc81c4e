package com.dorbevel;

public class EqualityComparison
        implements BooleanExpression {
    private BooleanExpression left;
    private BooleanExpression right;

    @Override

    public int evaluate(Variables evaluator) {
        // Compares the raw int results. Two results of 2 count as equal and yield 1.
        return left.evaluate(evaluator) == right.evaluate(evaluator) ? 1 : 0;
    }

    public EqualityComparison(BooleanExpression l, BooleanExpression r) {
        left = l;
        right = r;
    }
}
