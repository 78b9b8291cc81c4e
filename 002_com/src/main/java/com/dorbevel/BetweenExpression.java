/*
 * Represents a query condition of the form "x [not] between a and b" as a node with three
 * children: the tested expression in left, the lower bound in its own field and the upper bound in
 * right. The constructor marks all three operand paths as used. validate checks that each operand
 * has type code 1 before validating them, and appendTo writes the condition back as query text.
 * splay handles the lower bound itself before deferring to the superclass.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class BetweenExpression extends SplayNode implements Negatable {
  /**
   * Index 0 is the tested expression, 1 the lower bound and 2 the upper bound; any other index
   * yields null, which matches childCount of 3.
   */
  public SplayNode getChild(int i) {
    switch (i) {
      case 0:
        return left;
      case 1:
        return lowerBound;
      case 2:
        return right;
      default:
        return null;
    }
  }

  /**
   * Indices outside 0 to 2 are silently ignored.
   */
  public void setChild(int i, SplayNode n) {
    switch (i) {
      case 0:
        left = n;
        break;

      case 1:
        lowerBound = n;
        break;

      case 2:
        right = n;
        break;
    }
  }

  /**
   * Each operand is rendered with parentheses requested, so a negated node with paranthesize true
   * gives, for example, "(x not between 1 and 5)" with each operand's own wrapping.
   */
  public void appendTo(
    EjbQueryParser descriptor,
    StringBuffer out,
    boolean paranthesize)
    throws CompilationException {
    if (paranthesize)
      out.append('(');

    left.appendTo(descriptor, out, true);
    // The keyword goes after the tested expression, so the output reads "x not between ...".
    if (negated)
      out.append(" not");
    out.append(" between ");
    lowerBound.appendTo(descriptor, out, true);
    out.append(" and ");
    right.appendTo(descriptor, out, true);

    if (paranthesize)
      out.append(')');
  }

  private SplayNode lowerBound;

  private boolean negated;

  public BetweenExpression(
    CharString middleExpressionText,
    SplayNode middleExtr,
    SplayNode lowerBound,
    SplayNode upperBound,
    boolean negated) {
    super(middleExpressionText, -1);
    this.left = middleExtr;
    this.lowerBound = lowerBound;
    this.right = upperBound;
    this.negated = negated;

    // All three operand paths are marked, including the bounds, and not just the tested
    // expression.
    JoinNode.markPathUsed(middleExtr);
    JoinNode.markPathUsed(lowerBound);
    JoinNode.markPathUsed(upperBound);
  }

  public int childCount() {
    return 3;
  }

  public void negate() {
    this.negated = !negated;
  }

  public void validate(EjbQueryParser descriptor)
    throws EJBQueryParseException {
    // All three type checks run before any child is validated, so a wrong operand type is reported
    // first.
    if (left.getType() != 1)
      throw new EJBQueryParseException(
        "Numeric type expected for between operation",
        left.getText());
    if (lowerBound.getType() != 1)
      throw new EJBQueryParseException(
        "Numeric type expected for between operation",
        lowerBound.getText());
    if (right.getType() != 1)
      throw new EJBQueryParseException(
        "Numeric type expected for between operation",
        right.getText());

    left.validate(descriptor);
    lowerBound.validate(descriptor);
    right.validate(descriptor);
  }

  public SplayNode splay(EjbQueryParser desc) throws EJBQueryParseException {
    // The lower bound is not held in left or right, so it is splayed here and replaced by the node
    // splay returns.
    lowerBound = lowerBound.splay(desc);
    SplayNode a = super.splay(desc);
    return a;
  }

  public int getType() {
    // The whole condition reports type code 3, unlike the code 1 it requires of each operand.
    return 3;
  }
}
