/*
 * Three-valued comparison node that tests whether the left numeric expression exceeds the right.
 */
package com.dorbevel;

public class GreaterThanComparison implements BooleanExpression {

    private WeightedScorer left;
    private WeightedScorer right;

    // 1 if greater, 0 if not, 2 if the operands are not numbers
    public int evaluate(Variables variables) {
	try {
	    // NaN on either side makes > false, so the result is 0, not 2.
	    return (left.evaluateNumber(variables) > right.evaluateNumber(variables)) ? 1 : 0;
	} catch (NumberFormatException e) {
	    // The NumberFormatException is absorbed and returned as a code, never propagated.
	    return 2;
	}
    }

    public GreaterThanComparison(WeightedScorer left, WeightedScorer right) {
	super();

	this.left = left;
	this.right = right;
    }

}
