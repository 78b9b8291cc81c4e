package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

/**
 * Interface for specifying an operator to be recognized during tokenization.
 * 
 */
public interface SelectorOperator {
	/**
	 * Implementations are held as shared static instances, so they must carry no per-parse state.
	 */
	boolean matchesToken(CharString token);

	Expression apply(ExpressionParser parser, CharString text, Expression leftOp, Expression rightOp) throws CompilationException;
}
