/*
 * Subtracts the right operand's double value from the left's, both read from the same
 * PropertyStore2.
 */
package com.dorbevel;

public class SubtractExpression implements DoubleExtractor {
	private DoubleExtractor left;
	private DoubleExtractor right;

	public SubtractExpression(DoubleExtractor a, DoubleExtractor b) {
		this.left = a;
		this.right = b;
	}

	public double getDoubleValue(PropertyStore2 store) {
		return this.left.getDoubleValue(store) - this.right.getDoubleValue(store);
	}
}
