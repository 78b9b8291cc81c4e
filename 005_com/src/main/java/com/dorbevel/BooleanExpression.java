package com.dorbevel;

/**
 * Boolean expressions are more than ordinary expressions. They are expressions
 * which do specifically return a boolean value of "true" or "false". This is
 * provided as an extension of expression in order to leave the interpretation
 * of the integer value returned from other methods entirely up to the process
 * using this expression.
 * 
 */
public interface BooleanExpression extends Expression {

	/**
	 * Interpret the value of this boolean expression for the supplied
	 * PropertyAccessor object.
	 *
	 * @param p the PropertyAccessor representing the current message
	 *
	 * @return either a 1 for true or a 0 for false.
	 */
	int evaluate(PropertyAccessor p);
}
