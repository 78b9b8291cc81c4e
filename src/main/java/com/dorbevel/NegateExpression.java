/*
 * Prints its one operand as a minus sign in parentheses, and passes visiting and balancing down to
 * the operand.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

/**
 * Unary minus node of EJB-QL; it has the numeric type of its operand.
 */
public class NegateExpression extends QueryNode {
    private QueryNode operand;
    public int getType() {
	return operand.getType();
    }
    public void appendTo(EjbQlParser parser, StringBuffer buf, boolean breakCycle) throws CompilationException {
	// The parentheses keep the negation grouped inside larger expressions, for example "a - (-b)".
	buf.append("(-");
	operand.appendTo(parser, buf, false);
	buf.append(")");
    }
    public void visitChildren(EjbQlParser parser) throws EJBQueryParseException {
	operand.visitChildren(parser);
    }
    public QueryNode balance(EjbQlParser parser) throws EJBQueryParseException {
	// The operand is replaced by its balanced form before this node's own balancing runs.
	this.operand = operand.balance(parser);
	return super.balance(parser);
    }
    public NegateExpression(CharString text, QueryNode operand) {
	super(text, -1);
	this.operand = operand;
    }
}
