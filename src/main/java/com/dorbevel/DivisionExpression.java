/*
 * Numeric node that evaluates both operands against the same Variables and divides left by right.
 */
package com.dorbevel;

public class DivisionExpression implements WeightedScorer {

    private WeightedScorer left, right;

    public double evaluateNumber(Variables variables) {
        // Double division: a zero divisor yields infinity or NaN, not an exception.
        return left.evaluateNumber(variables) / right.evaluateNumber(variables);
    }

    public DivisionExpression(WeightedScorer left, WeightedScorer right) {
	super();

	this.left = left;
	this.right = right;
    }

}
