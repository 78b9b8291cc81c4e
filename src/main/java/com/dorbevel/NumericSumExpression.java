/*
 * Adds the results of two WeightedScorer operands for the same Variables, left first; for example,
 * scores of 2.5 and 1.5 give 4.0.
 */
package com.dorbevel;

/**
 * Composes 2 <code>WeightedScorer</code> by adding both scores.
 * 
 *
 */
public class NumericSumExpression implements WeightedScorer {

	public double evaluateNumber(final Variables v){
		return this.left.evaluateNumber(v) + this.right.evaluateNumber(v);
	}

	public NumericSumExpression(final WeightedScorer left, final WeightedScorer right){
		this.left = left;
		this.right = right;
	}
	private WeightedScorer left, right;
}
