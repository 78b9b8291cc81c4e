package com.dorbevel;

/**
 * Negates a TriState value (0 = false, 1 = true, 2 = maybe). Truth table is
 * <table border="1">
 * 	<tr><td>operand</td><td>result</td></tr>
 * 	<tr><td>true</td><td>false</td></tr>
 * 	<tr><td>false</td><td>true</td></tr>
 * 	<tr><td>maybe</td><td>maybe</td></tr>
 * </table>
 * 
 */
public class TriStateNotCondition implements BooleanExpression {

	/**
	 * Any value other than 0 or 1 is treated as undecided and gives 2.
	 */
	public int evaluate(final Variables vars) {
		int value = this.operand.evaluate(vars);
		if (value == 0) {
			return 1;
		} else if (value == 1) {
			return 0;
		} else {
			return 2;
		}
	}

	public TriStateNotCondition(final BooleanExpression operand) {
		this.operand = operand;
	}

	private BooleanExpression operand;

}
