/*
 * A query tree node for the three-operand range test "left [not] between middle and right". The
 * constructor stores the operands and passes each one to JoinNode.markCorrelated. getChild and
 * setChild expose the operands as children 0 to 2 so that tree walks can reach and replace them.
 * visitChildren requires all three to report type code 1 before it recurses into them, and
 * appendTo renders the test using the flag that negate flips.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class BetweenExpression extends QueryNode implements Negatable {

    public BetweenExpression(
        CharString text, QueryNode left, QueryNode middle,
        QueryNode right, boolean negated)
    {
        super(text, -1);
        this.left = left;
        this.middle = middle;
        this.right = right;
        this.negated = negated;

        JoinNode.markCorrelated(left);
        JoinNode.markCorrelated(middle);
        JoinNode.markCorrelated(right);
    }

    public int getType() {
        return 3;
    }

    public int childCount() {
        return 3;
    }

    public QueryNode getChild(int ptr) {
        switch(ptr) {
            case 0: return left;
            case 1: return middle;
            case 2: return right;
            // An index outside 0 to 2 returns null here, and setChild silently ignores it.
            default: return null;
        }
    }

    public void setChild(int ptr, QueryNode node) {
        switch(ptr) {
            case 0: left = node; break;
            case 1: middle = node; break;
            case 2: right = node; break;
        }
    }

    public QueryNode balance(EjbQlParser parser)
        throws EJBQueryParseException
    {
        // The middle operand is rebalanced and stored first; the superclass balance then decides
        // what this call returns.
        middle = middle.balance(parser);
        return super.balance(parser);
    }

    public void negate() {
        this.negated = !negated;
    }

    public void appendTo(
        EjbQlParser parser, StringBuffer sb, boolean mustwrap)
        throws CompilationException
    {
        if(mustwrap)
            sb.append('(');

        // Each operand is asked to wrap itself, so a compound operand cannot merge with the
        // surrounding between ... and keywords.
        left.appendTo(parser, sb, true);
        if(negated)
            sb.append(" not");
        sb.append(" between ");
        middle.appendTo(parser, sb, true);
        sb.append(" and ");
        right.appendTo(parser, sb, true);

        if(mustwrap)
            sb.append(')');
    }

    public void visitChildren(EjbQlParser parser)
        throws EJBQueryParseException
    {
        // All three type checks run before any child is visited, so a mismatch in any operand
        // rejects the whole node and reports that operand's text.
        if(left.getType() != 1) {
            throw new EJBQueryParseException(
                "Numeric type expected for between operation", left.getText());
        }

        if(middle.getType() != 1) {
            throw new EJBQueryParseException(
                "Numeric type expected for between operation", 
                middle.getText());
        }

        if(right.getType() != 1) {
            throw new EJBQueryParseException(
                "Numeric type expected for between operation", 
                right.getText());
        }

        left.visitChildren(parser);
        middle.visitChildren(parser);
        right.visitChildren(parser);
    }

    private boolean negated;

    private QueryNode middle;
}
