/*
 * Renders and type-checks a substring call with a target, a start and an optional length.
 * visitChildren requires the target to be of type 2 and start and length to be of type 1, and the
 * node itself reports type 2. appendTo picks the schema's two- or three-argument template by
 * whether length is null, and the child accessors expose target, start and length as children 0, 1
 * and 2.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class SubstringExpression extends QueryNode {
    private QueryNode target;

    private QueryNode start;

    private QueryNode length;

    public int getType() {
	return 2;
    }

    /**
     * Without a length, the plain substr text is written when there is no parser or schema or the
     * two-argument template equals its default; otherwise each operand is rendered into its own
     * buffer and substituted for {1} and then {2}.
     */
    public void appendTo(EjbQlParser parser, StringBuffer buf, boolean breakCycle) throws CompilationException {
	if (length == null) {
	    if (parser == null || parser.getSchema() == null || parser.getSchema().getSubstringFunction().equals("substr({1}, {2})")) {
		buf.append("substr(");

		target.appendTo(parser, buf, false);

		buf.append(", ");

		start.appendTo(parser, buf, false);

		buf.append(")");
	    } else {
		StringBuffer firstOperand = new StringBuffer();
		target.appendTo(parser, firstOperand, false);
		String schemaSyntax = StringUtils.replaceString(parser.getSchema().getSubstringFunction(),
							        "{1}",
							        firstOperand.toString());

		StringBuffer secondOperand = new StringBuffer();
		this.start.appendTo(parser, secondOperand, false);

		schemaSyntax = StringUtils.replaceString(schemaSyntax,
							 "{2}",
							 secondOperand.toString());

		buf.append(schemaSyntax);
	    }
	} else {
	    // With a length the same choice is made against the three-argument template, and the
	    // rendered length replaces {3} after {1} and {2} are filled in.
	    if (parser == null || parser.getSchema() == null || parser.getSchema().getSubstringThreeArgFunction().equals("substr({1}, {2}, {3})")) {
		buf.append("substr(");

		target.appendTo(parser, buf, false);

		buf.append(", ");

		start.appendTo(parser, buf, false);

		buf.append(", ");

		length.appendTo(parser, buf, false);

		buf.append(")");
	    } else {

		StringBuffer firstOperand = new StringBuffer();
		target.appendTo(parser, firstOperand, false);

		String schemaSyntax = StringUtils.replaceString(parser.getSchema().getSubstringThreeArgFunction(),
							        "{1}",
							        firstOperand.toString());

		StringBuffer secondOperand = new StringBuffer();
		this.start.appendTo(parser, secondOperand, false);

		schemaSyntax = StringUtils.replaceString(schemaSyntax,
							 "{2}",
							 secondOperand.toString());

		StringBuffer thirdtOperand = new StringBuffer();
		this.length.appendTo(parser, thirdtOperand, false);

		schemaSyntax = StringUtils.replaceString(schemaSyntax,
							 "{3}",
							 thirdtOperand.toString());

		buf.append(schemaSyntax);
	    }
	}
    }

    /**
     * Unlike the other nodes here, each child is visited before its own type is checked, so errors
     * found inside a child are reported before a type mismatch of the child itself.
     */
    public void visitChildren(EjbQlParser parser) throws EJBQueryParseException {
	target.visitChildren(parser);
	start.visitChildren(parser);

	if (target.getType() != 2)
	    throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(target.getType())).append(" expression: '").append(target.getText()).append('\'').toString(), target.getText());

	if (start.getType() != 1)
	    throw new EJBQueryParseException(new StringBuffer().append("Expected numeric expression, not a ").append(typeName(start.getType())).append(" expression: '").append(start.getText()).append('\'').toString(), start.getText());

	if (length != null) {
	    length.visitChildren(parser);

	    if (length.getType() != 1)
		throw new EJBQueryParseException(new StringBuffer().append("Expected numeric expression, not a ").append(typeName(length.getType())).append(" expression: '").append(length.getText()).append('\'').toString(), length.getText());
	}
    }

    public QueryNode balance(EjbQlParser parser) throws EJBQueryParseException {
	this.target = (target.balance(parser));
	this.start = (start.balance(parser));
	if (length != null)
	    this.length = (length.balance(parser));

	return super.balance(parser);
    }

    /**
     * Two children without a length, three with one; getChild(2) still returns the null length if
     * asked.
     */
    public int childCount() {
	return (length == null ? 0 : 1) + 2;
    }

    public QueryNode getChild(int i) {
	switch (i) {
	    case 0:
		return target;
	    case 1:
		return start;
	    case 2:
		return length;
	    default:
		return null;
	}
    }

    public void setChild(int i, QueryNode child) {
	switch (i) {
	    case 0:
		target = child;
		break;
	    case 1:
		start = child;
		break;
	    case 2:
		length = child;
		break;
	    default:
		break;
	}
    }

    /**
     * Length may be null for the two-argument form; all three children are passed to
     * markCorrelated.
     */
    public SubstringExpression(CharString text, QueryNode target, QueryNode start, QueryNode length) {
	super(text, -1);

	this.target = target;
	this.start = start;
	this.length = length;

	JoinNode.markCorrelated(target);
	JoinNode.markCorrelated(start);
	JoinNode.markCorrelated(length);
    }
}
