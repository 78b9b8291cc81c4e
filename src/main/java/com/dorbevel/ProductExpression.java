/*
 * A numeric expression returning the product of its two operands, evaluating the left before the
 * right, so side effects such as assignments happen in that order.
 */
package com.dorbevel;

public class ProductExpression
        implements WeightedScorer {
    private WeightedScorer left;
    private WeightedScorer right;

    @Override

    public double evaluateNumber(Variables evaluator) {
        double leftValue = left.evaluateNumber(evaluator);
        double rightValue = right.evaluateNumber(evaluator);
        return leftValue * rightValue;
    }

    public ProductExpression(WeightedScorer l, WeightedScorer r) {
        left = l;
        right = r;
    }
}
