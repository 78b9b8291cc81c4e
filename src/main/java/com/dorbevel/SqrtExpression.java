/*
 * Renders and type-checks a square root over one operand, which visitChildren requires to be of
 * type 1, called numeric in its error text. appendTo writes either literal sqrt text or the
 * schema's square root template.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class SqrtExpression extends QueryNode {
    private QueryNode operand;

    public int getType() {
	return 1;
    }

    /**
     * The literal sqrt form is used when there is no parser or schema, or the template is exactly
     * sqrt({1}); otherwise the operand is rendered into its own buffer and replaces {1} in the
     * template. breakCycle is unused since the call's parentheses already bracket the operand.
     */
    public void appendTo(EjbQlParser parser, StringBuffer buf, boolean breakCycle) throws CompilationException {
	if (parser == null || parser.getSchema() == null || parser.getSchema().getSquareRootFunction().equals("sqrt({1})")) {
	    buf.append("sqrt(");

	    operand.appendTo(parser, buf, false);

	    buf.append(")");
	} else {
	    StringBuffer operandAsString = new StringBuffer();

	    this.operand.appendTo(parser, operandAsString, false);

	    buf.append(StringUtils.replaceString(parser.getSchema().getSquareRootFunction(), "{1}", operandAsString.toString()));
	}
    }

    public void visitChildren(EjbQlParser parser) throws EJBQueryParseException {
	if (operand.getType() != 1)
	    throw new EJBQueryParseException(new StringBuffer().append("Expected numeric expression, not a ").append(typeName(operand.getType())).append(" expression: '").append(operand.getText()).append('\'').toString(), operand.getText());

	operand.visitChildren(parser);
    }

    public QueryNode balance(EjbQlParser parser) throws EJBQueryParseException {
	this.operand = operand.balance(parser);
	return super.balance(parser);
    }

    public SqrtExpression(CharString text, QueryNode operand) {
	super(text, -1);

	this.operand = operand;
    }

}
