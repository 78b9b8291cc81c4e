/*
 * Builds an equality test whose kind follows the operand types: numeric, boolean through
 * Resolvable, or string.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class EqualsOperator implements SelectorOperatorTable {
	private String symbol;

	/**
	 * Checks run in order, so an operand that is both a DoubleExtractor and a Resolvable compares
	 * numerically; mixed kinds, such as a number against a string, throw a CompilationException.
	 */
	public Marker2 createExpression(ExpressionParser parser, CharString token, Marker2 left, Marker2 right) throws CompilationException {
		if (left instanceof DoubleExtractor && right instanceof DoubleExtractor) {
			return new NumericEqualCondition((DoubleExtractor)left, (DoubleExtractor)right);
		} else if (left instanceof Resolvable && right instanceof Resolvable) {
			return new BooleanEqualsExpression((Resolvable)left, (Resolvable)right);
		} else if (left instanceof StringExtractor && right instanceof StringExtractor) {
			return new StringEqualCondition((StringExtractor)left, (StringExtractor)right);
		} else {
			throw new CompilationException("Can only compare number <-> number, boolean <-> boolean or string <-> string");
		}
	}

	public EqualsOperator(String s) {
		this.symbol = s;
	}

	public boolean isOperator(CharString token) {
		return token.matchesString(this.symbol);
	}
}
