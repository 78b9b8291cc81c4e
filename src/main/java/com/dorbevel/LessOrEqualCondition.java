/*
 * Compares the two operands numerically for left <= right, returning 1 when true, 0 when false,
 * and 2 when either side throws NumberFormatException.
 */
package com.dorbevel;

public class LessOrEqualCondition implements BooleanExpression {
    private WeightedScorer left;

    private WeightedScorer right;

    public int evaluate(Variables vars) {
        try {
            return (this.left.evaluateNumber(vars) <= this.right.evaluateNumber(vars)) ? 1 : 0;
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    public LessOrEqualCondition(WeightedScorer left, WeightedScorer right) {
        this.left = left;
        this.right = right;
    }
}
