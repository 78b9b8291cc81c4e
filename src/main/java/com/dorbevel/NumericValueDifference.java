/*
 * Compares two numeric expressions, returning 0 when equal, 1 when different, and 2 when
 * evaluating either one throws NumberFormatException.
 */
package com.dorbevel;

public class NumericValueDifference
        implements BooleanExpression {
    private WeightedScorer left;
    private WeightedScorer right;

    @Override

    public int evaluate(Variables evaluator) {
        try {
            double leftValue = left.evaluateNumber(evaluator);
            double rightValue = right.evaluateNumber(evaluator);
            // Uses double ==, so NaN never equals itself and 0.0 equals -0.0.
            return leftValue == rightValue ? 0 : 1;
        } catch (NumberFormatException numberformatexception) {
            return 2;
        }
    }

    public NumericValueDifference(WeightedScorer l, WeightedScorer r) {
        left = l;
        right = r;
    }
}
