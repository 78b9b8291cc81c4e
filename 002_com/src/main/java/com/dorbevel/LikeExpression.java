/*
 * Expression-tree node for a LIKE test with an optional ESCAPE operand, in a parser that writes
 * query text back out. Children are addressed by index 0 to 2, and childCount reports 3 only when
 * an escape operand exists. The constructor stores the operands in its own slot order, and
 * appendTo reverses that order so the text comes out as value, pattern, escape. validate
 * type-checks and validates every operand; splay rewrites the escape slot and leaves the rest to
 * SplayNode.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LikeExpression extends SplayNode implements Negatable {
    /**
     * Set from the constructor and flipped by negate; when true, appendTo writes " not" before "
     * like ".
     */
    private boolean negated;

    /**
     * Holds the pattern, not the escape operand, whenever an ESCAPE clause exists; null otherwise.
     */
    private SplayNode escapeExpr;

    @Override
    public SplayNode getChild(final int ix) {
        switch (ix) {
            case 0:
                return this.left;
            case 1:
                return this.right;
            case 2:
                return this.escapeExpr;
        }
        return null;
    }

    @Override
    public void setChild(final int ix, final SplayNode node) {
        switch (ix) {
            case 0:
                this.left = node;
                break;
            case 1:
                this.right = node;
                break;
            case 2:
                this.escapeExpr = node;
                break;
        }
    }

    /**
     * Only the first two slots are consulted, so the operand held in escapeExpr never affects the
     * result.
     */
    @Override
    public boolean matches(final JoinNode joinNode1, final JoinNode joinNode2) {
        return this.left.matches(joinNode1, joinNode2)
                || this.right.matches(joinNode1, joinNode2);
    }

    @Override
    public void appendTo(final EjbQueryParser parser,
            final StringBuffer buffer, final boolean topLevel)
            throws CompilationException {
        if (topLevel) buffer.append('(');

        this.left.appendTo(parser, buffer, true);
        if (this.negated) buffer.append(" not");
        buffer.append(" like ");

        // With an escape clause the pattern sits in escapeExpr, so it is written here and the
        // escape operand from right follows " escape ". Example: a top-level node for x, 'a%' and
        // '\' prints "(x like 'a%' escape '\')".
        if (this.escapeExpr != null) this.escapeExpr.appendTo(parser, buffer,
                false);
        else
            this.right.appendTo(parser, buffer, false);

        if (this.escapeExpr != null) {
            buffer.append(" escape ");
            this.right.appendTo(parser, buffer, false);
        }

        if (topLevel) buffer.append(')');
    }

    public LikeExpression(final CharString pos, final SplayNode left,
            final SplayNode pattern, final SplayNode escapeExpr,
            final boolean negated) {
        super(pos, -1);

        this.left = left;
        // When escapeExpr is given, right takes the escape operand and escapeExpr takes the
        // pattern; without one, right is the pattern and slot 2 stays empty.
        this.right = escapeExpr == null ? pattern : escapeExpr;
        this.escapeExpr = escapeExpr == null ? null : pattern;
        this.negated = negated;
        // Marks all three operands, including a possibly null escape operand, as used paths.
        JoinNode.markPathUsed(left);
        JoinNode.markPathUsed(pattern);
        JoinNode.markPathUsed(escapeExpr);
    }

    @Override
    public int childCount() {
        return this.escapeExpr != null ? 3 : 2;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void negate() {
        this.negated = !this.negated;

    }

    @Override
    public void validate(EjbQueryParser parser)
            throws EJBQueryParseException {
        // All operands must report type 2 before any child is validated, so a type error is raised
        // before errors inside children.
        if (this.left.getType() != 2) throw new EJBQueryParseException(
                "String type expected for like operation", this.left.getText());

        if (this.right.getType() != 2) throw new EJBQueryParseException(
                "String type expected for like operation", this.right
                        .getText());

        if (this.escapeExpr != null && this.escapeExpr.getType() != 2)
            throw new EJBQueryParseException(
                    "String type expected for like operation",
                    this.escapeExpr.getText());

        this.left.validate(parser);
        this.right.validate(parser);
        if (this.escapeExpr != null) this.escapeExpr.validate(parser);
    }

    @Override
    public SplayNode splay(final EjbQueryParser parser)
            throws EJBQueryParseException {
        // Only slot 2 is replaced here; the other slots are handled by the superclass splay, whose
        // result is returned.
        if (this.escapeExpr != null)
            this.escapeExpr = this.escapeExpr.splay(parser);

        return super.splay(parser);
    }
}
