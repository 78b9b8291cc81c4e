/*
 * Represents an EJB-QL like comparison in the query tree. It checks that its operands are strings,
 * writes itself back out as query text, and exposes its operands to generic tree walks through
 * childCount, getChild and setChild.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LikeExpression extends QueryNode implements Negatable {
  private boolean negated;
  /**
   * Holds the pattern only when an escape is given; the escape itself then sits in right, so right
   * is the pattern only when this is null.
   */
  private QueryNode escapeExpr;

  public int getType() {
    return 3;
  }

  public void appendTo(EjbQlParser ctx, StringBuffer buf,
                       boolean needsBrackets) throws CompilationException {
    if (needsBrackets) {
      buf.append('(');
    }
    left.appendTo(ctx, buf, true);
    if (negated) {
      buf.append(" not");
    }
    buf.append(" like ");
    // With an escape, the pattern comes from escapeExpr and the escape from right, so the text
    // still reads in order, e.g. name like 'a\_%' escape '\'.
    if (escapeExpr != null) {
      escapeExpr.appendTo(ctx, buf, false);
    } else {
      right.appendTo(ctx, buf, false);
    }
    if (escapeExpr != null) {
      buf.append(" escape ");
      right.appendTo(ctx, buf, false);
    }
    if (needsBrackets) {
      buf.append(')');
    }
  }

  public void visitChildren(EjbQlParser ctx) throws EJBQueryParseException {
    // both operands must be of string type (2)
    if (left.getType() != 2) {
      throw new EJBQueryParseException("String type expected for like operation", 
                                       left.getText());
    }
    if (right.getType() != 2) {
      throw new EJBQueryParseException("String type expected for like operation", 
                                       right.getText());
    }
    if (escapeExpr != null && escapeExpr.getType() != 2) {
      throw new EJBQueryParseException("String type expected for like operation", 
                                       escapeExpr.getText());
    }

    left.visitChildren(ctx);
    right.visitChildren(ctx);
    if (escapeExpr != null) {
      escapeExpr.visitChildren(ctx);
    }
  }

  public void negate() {
    // Toggles the flag, so negating twice restores the plain like.
    negated = !negated;
  }

  public QueryNode balance(EjbQlParser ctx) throws EJBQueryParseException {
    if (escapeExpr != null) {
      escapeExpr = escapeExpr.balance(ctx);
    }
    return super.balance(ctx);
  }

  public int childCount() {
    // Two children, or three with an escape; then index 1 is the escape and index 2 the pattern.
    return 2 + (escapeExpr == null ? 0 : 1);
  }

  public QueryNode getChild(int i) {
    switch (i) {
    case 0:
      return left;
    case 1:
      return right;
    case 2:
      return escapeExpr;
    }
    return null;
  }

  public void setChild(int i, QueryNode node) {
    switch (i) {
    case 0:
      left = node;
      break;
    case 1:
      right = node;
      break;
    case 2:
      escapeExpr = node;
    }
  }

  public boolean matches(JoinNode left, JoinNode right) {
    // Checks left and right only, where right is the escape when one exists.
    return this.left.matches(left, right) ||
                                            this.right.matches(left, right);
  }

  public LikeExpression(CharString t, QueryNode like, QueryNode pattern,
                        QueryNode escape, boolean negated) {
    super(t, -1);
    this.left = like;
    // When an escape is present, pattern and escape are stored swapped, as described at
    // escapeExpr.
    this.right = escape == null ? pattern : escape;
    this.escapeExpr = escape == null ? null : pattern;
    this.negated = negated;
    JoinNode.markCorrelated(left);
    JoinNode.markCorrelated(pattern);
    JoinNode.markCorrelated(escape);
  }
}
