/*
 * Syntax-tree node for a unary minus in a query expression, wrapping one operand. Validation
 * requires the operand to have type code 1, which the error message calls numeric, then validates
 * the operand. Its type is the operand's type, and it prints as "-" followed by the operand.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class NegatedExpression extends SplayNode
{

	private SplayNode operand;

	public NegatedExpression(CharString expr, SplayNode negated)
	{
		super(expr, -1);
		this.operand = negated;
	}

	public SplayNode self()
	{
		return operand;
	}

	public SplayNode getChild(int i)
	{
		if (i == 0)
			return operand;
		else
			return null;
	}

	/**
	 * The index is ignored, since there is only ever one child.
	 */
	public void setChild(int i, SplayNode a)
	{
		this.operand = a;
	}

	public int childCount()
	{
		return 1;
	}

	public void validate(EjbQueryParser ql) throws EJBQueryParseException
	{
		if ( operand.getType() != 1 )
			throw new EJBQueryParseException("Expected numeric expression, not a " + SplayNode.typeName(operand.getType())
				+ " expression: '" + operand.getText() + '\'', operand.getText());

		operand.validate(ql);
	}

	public SplayNode splay(EjbQueryParser ql) throws EJBQueryParseException
	{
		// The operand is splayed first, so the superclass works on the already rewritten child.
		operand = operand.splay(ql);

		return super.splay(ql);
	}

	public int getType()
	{
		return operand.getType();
	}

	public void appendTo(EjbQueryParser parser, StringBuffer buffer, boolean generateContext) throws CompilationException
	{
		buffer.append("-");
		operand.appendTo(parser, buffer, true);
	}
}
