/*
 * Numeric node raising the left operand to the power of the right via Math.pow.
 */
package com.dorbevel;

public class PowerExpression implements WeightedScorer {

    private WeightedScorer left, right;

    public double evaluateNumber(Variables variables) {
        // Math.pow returns 1.0 for a zero exponent, even when the base is NaN.
        return Math.pow(left.evaluateNumber(variables), right.evaluateNumber(variables));
    }

    public PowerExpression(WeightedScorer left, WeightedScorer right) {
	super();

	this.left = left;
	this.right = right;
    }

}
