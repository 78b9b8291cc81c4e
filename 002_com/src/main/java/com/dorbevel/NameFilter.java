/*
 * Operator-table entry that matches one operator name exactly and combines a left and a right
 * operand into a RecordingNumericValue.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NameFilter
	implements
	SelectorOperatorTable
{
	private String name;

	public Marker2 createExpression(
			ExpressionParser _parser,
			CharString _name,
			Marker2 _lvalue,
			Marker2 _rvalue)
		throws
			CompilationException
	{
		// The left operand must be a WeightedSetter and the right a DoubleExtractor, or these
		// casts throw ClassCastException.
		return
			new RecordingNumericValue(
					(WeightedSetter)_lvalue,
					(DoubleExtractor)_rvalue);
	}

	public NameFilter(String _name)
	{
		name = _name;
	}

	public boolean isOperator(CharString _name)
	{
		return _name.matchesString(name);
	}
}
