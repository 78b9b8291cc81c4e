/*
 * An operator table entry that can parse its own left and right token lists; returning null makes
 * ExpressionParser parse both sides and call createExpression instead.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public interface ContextualOperator extends SelectorOperatorTable {
	Marker2 parseContextual(ExpressionParser parser, CharString token, List leftTokens, List rightTokens) throws CompilationException;
}
