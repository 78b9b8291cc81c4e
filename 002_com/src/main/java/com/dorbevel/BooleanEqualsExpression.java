/*
 * Resolves two operands against one PropertyStore2 and yields 1 when their integer results are
 * equal, otherwise 0.
 */
package com.dorbevel;

public class BooleanEqualsExpression implements Resolvable {
	private Resolvable left;
	private Resolvable right;

	public BooleanEqualsExpression(Resolvable a, Resolvable b) {
		this.left = a;
		this.right = b;
	}

	public int resolve(PropertyStore2 store) {
		return this.left.resolve(store) == this.right.resolve(store) ? 1 : 0;
	}
}
