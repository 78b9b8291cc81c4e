/*
 * Matches its configured symbol and builds a DivideExpression from two numeric operands;
 * ExpressionParser searches for it from the right, so a / b / c groups as (a / b) / c.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class DivideOperator extends NumericOperator {
	private String symbol;

	public Marker2 applyNumeric(ExpressionParser parser, CharString token, DoubleExtractor left, DoubleExtractor right) throws CompilationException {
		return new DivideExpression(left, right);
	}

	public DivideOperator(String s) {
		this.symbol = s;
	}

	public boolean isOperator(CharString token) {
		return token.matchesString(this.symbol);
	}
}
