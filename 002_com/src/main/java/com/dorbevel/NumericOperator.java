/*
 * Base for arithmetic operator entries: createExpression casts both parsed operands to
 * DoubleExtractor and passes them to applyNumeric. An operand that is not a DoubleExtractor fails
 * the cast, which is reported as a CompilationException.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public abstract class NumericOperator implements SelectorOperatorTable {
	public Marker2 createExpression(ExpressionParser parser, CharString token, Marker2 left, Marker2 right) throws CompilationException {
		try {
			return this.applyNumeric(parser, token, (DoubleExtractor) left, (DoubleExtractor) right);
		} catch (ClassCastException e) {
			throw new CompilationException("Invalid operator arguments, expected a numeric value");
		}
	}

	public abstract Marker2 applyNumeric(ExpressionParser parser, CharString token, DoubleExtractor left, DoubleExtractor right) throws CompilationException;

	public abstract boolean isOperator(CharString token);
}
