/*
 * A query tree node joining two operands with OR: appendTo writes them as a parenthesized "||"
 * expression, visitChildren checks both operands' types before visiting them, and balance
 * rebalances each side before the base class balances this node. Children are reached by index, 0
 * for left and 1 for right, and the node itself reports type 2.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class OrExpression extends QueryNode
{
  private QueryNode left;
  private QueryNode right;

  public int getType()
  {
    return 2;
  }

  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK)
    throws CompilationException
  {
    buffer.append("(");
    // Operands are appended with usePK false whatever this call received.
    this.left.appendTo(parser, buffer, false);
    buffer.append(" || ");
    this.right.appendTo(parser, buffer, false);
    buffer.append(")");
  }

  // Both operands must be string expressions.
  public void visitChildren(EjbQlParser parser)
    throws EJBQueryParseException
  {
    // Types are checked before any recursion, so a wrong left operand is reported before either
    // subtree is visited.
    if (this.left.getType() != 2)
      throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(this.left.getType())).append(" expression: '").append(this.left.getText()).append('\'').toString(), this.left.getText());

    if (this.right.getType() != 2)
      throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(this.right.getType())).append(" expression: '").append(this.right.getText()).append('\'').toString(), this.right.getText());

    // Children are visited before the base class visits this node.
    this.left.visitChildren(parser);
    this.right.visitChildren(parser);

    super.visitChildren(parser);
  }

  public QueryNode balance(EjbQlParser parser) throws EJBQueryParseException
  {
    // Each side is replaced by its balanced result first, so the base class sees balanced
    // operands.
    this.left = this.left.balance(parser);
    this.right = this.right.balance(parser);

    return super.balance(parser);
  }

  public int childCount()
  {
    return 2;
  }

  public QueryNode getChild(int index)
  {
    switch (index) {
    case 0:
      return this.left;
    case 1:
      return this.right;
    }
    // Any other index returns null, and setChild ignores it.
    return null;
  }

  public void setChild(int index, QueryNode child)
  {
    switch (index) {
    case 0:
      this.left = child;
      break;
    case 1:
      this.right = child;
    }
  }

  public OrExpression(CharString text, QueryNode left, QueryNode right) {
    super(text, -1);
    this.left = left;
    this.right = right;
    JoinNode.markCorrelated(left);
    JoinNode.markCorrelated(right);
  }
}
