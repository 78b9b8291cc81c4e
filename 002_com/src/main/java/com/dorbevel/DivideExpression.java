/*
 * Divides the left operand's double value by the right's for the same PropertyStore2; a zero
 * divisor gives infinity or NaN, as Java double division does.
 */
package com.dorbevel;

public class DivideExpression implements DoubleExtractor {
	private DoubleExtractor left;
	private DoubleExtractor right;

	public DivideExpression(DoubleExtractor a, DoubleExtractor b) {
		this.left = a;
		this.right = b;
	}

	public double getDoubleValue(PropertyStore2 store) {
		return this.left.getDoubleValue(store) / this.right.getDoubleValue(store);
	}
}
