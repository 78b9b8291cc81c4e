package com.dorbevel;

/**
 * {@link TriStateCombiner} is used to combine two <code>BooleanExpression</code>
 * values (0 = false, 1 = true, 2 = undecided). If either operand is undecided
 * the result is also undecided. Otherwise the result is true only when both
 * operands are true.
 *
 */
public class TriStateCombiner implements BooleanExpression {

	/**
	 * Both operands are always evaluated. Undecided wins over false, e.g. (0, 2) gives 2 and (0,
	 * 1) gives 0.
	 */
	public int evaluate(final Variables vars) {
		int v1 = this.first.evaluate(vars);
		int v2 = this.second.evaluate(vars);
		if (v1 == 2 || v2 == 2) {
			return 2;
		} else if (v1 == 1 && v2 == 1) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public TriStateCombiner(final BooleanExpression first, final BooleanExpression second){
		this.first = first;
		this.second = second;
	}
	
	private BooleanExpression first, second;
}
