package com.dorbevel;

/**
 * Composes 2 <code>WeightedScorer</code> by adding both scores.
 * 
 *
 */
public class NumericSumExpression implements WeightedScorer {

	/**
	 * Left is evaluated before right, e.g. 1.5 + 2.0 gives 3.5.
	 */
	public double evaluate(final Variables v){
		return this.left.evaluate(v) + this.right.evaluate(v);
	}

	public NumericSumExpression(final WeightedScorer left, final WeightedScorer right){
		this.left = left;
		this.right = right;
	}
	private WeightedScorer left, right;
}
