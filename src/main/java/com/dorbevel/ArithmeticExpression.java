/*
 * Renders and type-checks a binary arithmetic node whose operands sit in the inherited left and
 * right fields. visitChildren requires both operands to report type 1, which its error text calls
 * numeric, before descending into them. appendTo then writes left, an operator token chosen by the
 * operator code, and right.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ArithmeticExpression extends QueryNode {
    private int operator;

    public int getType() {
	return 1;
    }

    /**
     * Operands are always rendered with breakCycle true, so a sum nested under a product comes out
     * as (a + b) * c.
     */
    public void appendTo(EjbQlParser parser, StringBuffer buf, boolean breakCycle) throws CompilationException {
	if (breakCycle)
	    buf.append('(');

	left.appendTo(parser, buf, true);

	switch (operator) {
	case 1:
	    buf.append(" + ");

	    break;

	case 2:
	    buf.append(" - ");

	    break;

	case 3:
	    buf.append(" * ");

	    break;

	case 4:
	    buf.append(" / ");

	    break;

	case 5:
	    buf.append(" * ");

	    break;

	default:
	    throw new InternalError(new StringBuffer().append("Unsupported type: ").append(operator).toString());
	}

	right.appendTo(parser, buf, true);

	if (breakCycle)
	    buf.append(')');
    }

    public void visitChildren(EjbQlParser parser) throws EJBQueryParseException {
	if (left.getType() != 1)
	    throw new EJBQueryParseException("Numeric type expected for arithmetic operation", left.getText());

	if (right.getType() != 1)
	    throw new EJBQueryParseException("Numeric type expected for arithmetic operation", right.getText());

	left.visitChildren(parser);
	right.visitChildren(parser);
    }

    /**
     * Operator 2 yields precedence 11 - 1 = 10, while operator 4 yields 11.
     */
    public ArithmeticExpression(CharString text, QueryNode left, QueryNode right, int operator) {
	// operators 1 and 2 get one level less than the others
	super(text, 11 - ((operator == 1 || operator == 2) ? 1 : 0));

	this.left = left;
	this.right = right;
	this.operator = operator;
    }
}
