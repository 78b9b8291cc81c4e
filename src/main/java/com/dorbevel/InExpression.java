/*
 * Represents an IN or NOT IN test: the inherited left node is compared against a list of operand
 * nodes. visitChildren requires the left side and each operand to be of type 2, which its error
 * text calls a string expression, and the child accessors expose left as child 0 followed by the
 * operands in order.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

import java.util.List;

public class InExpression extends QueryNode implements Negatable {
    private boolean negated;
    private List operands;

    public int getType() {
	return 3;
    }

    /**
     * Operands are rendered with breakCycle false because the list's own parentheses already group
     * them; negated with two operands, the text reads left not in (a, b).
     */
    public void appendTo(EjbQlParser parser, StringBuffer buf, boolean breakCycle) throws CompilationException {
	if (breakCycle)
	    buf.append('(');

	left.appendTo(parser, buf, true);

	if (negated)
	    buf.append(" not");

	buf.append(" in (");

	for (int i = 0; i < operands.size(); i++) {
	    if (i > 0)
		buf.append(", ");

	    QueryNode operand = (QueryNode) operands.get(i);

	    operand.appendTo(parser, buf, false);
	}

	buf.append(")");

	if (breakCycle)
	    buf.append(')');
    }

    public void negate() {
	this.negated = !this.negated;
    }

    public void visitChildren(EjbQlParser parser) throws EJBQueryParseException {
	if (left.getType() != 2)
	    throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(left.getType())).append(" expression: '").append(left.getText()).append('\'').toString(), left.getText());

	left.visitChildren(parser);

	for (int i = 0; i < operands.size(); i++) {
	    QueryNode operand = (QueryNode) operands.get(i);

	    if (operand.getType() != 2)
		throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(operand.getType())).append(" expression: '").append(operand.getText()).append('\'').toString(), operand.getText());

	    operand.visitChildren(parser);
	}
    }

    public QueryNode balance(EjbQlParser parser) throws EJBQueryParseException {
	for (int i = 0; i < operands.size(); i++) {
	    QueryNode operand = (QueryNode) operands.get(i);

	    operands.set(i, operand.balance(parser));
	}

	return super.balance(parser);
    }

    public int childCount() {
	return 1 + operands.size();
    }

    /**
     * With two operands childCount is 3 and getChild(2) returns operands.get(1); indexes from 3 up
     * return null.
     */
    public QueryNode getChild(int i) {
	if (i == 0)
	    return left;

	if (i < operands.size() + 1)
	    return (QueryNode) operands.get(i - 1);

	return null;
    }

    public void setChild(int i, QueryNode child) {
	if (i == 0)
	    left = child;
	else
	    operands.set(i - 1, child);
    }

    /**
     * The operand list is kept, not copied, so balance and setChild write into the caller's list.
     */
    public InExpression(CharString text, QueryNode left, List operands, boolean negated) {
	super(text, -1);

	this.left = left;
	this.operands = operands;
	this.negated = negated;

	JoinNode.markCorrelated(left);

	for (int i = 0; i < operands.size(); i++)
	    JoinNode.markCorrelated((QueryNode) operands.get(i));
    }
}
