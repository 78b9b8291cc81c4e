package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

/**
 * Joins two string expressions with " || ". The node itself has type 2, the type it requires of
 * both operands.
 */
public class OrExpression extends QueryNode
{
  private QueryNode left;
  private QueryNode right;

  public int getType()
  {
    return 2;
  }

  public void appendTo(EjbQlParser paramEjbQlParser, StringBuffer paramStringBuffer, boolean paramBoolean)
    throws CompilationException
  {
    // The parentheses keep the joined text as one operand inside the surrounding query text.
    // Operands are always appended with false.
    paramStringBuffer.append("(");
    this.left.appendTo(paramEjbQlParser, paramStringBuffer, false);
    paramStringBuffer.append(" || ");
    this.right.appendTo(paramEjbQlParser, paramStringBuffer, false);
    paramStringBuffer.append(")");
  }

  // Both operands must be string expressions.
  public void visitChildren(EjbQlParser paramEjbQlParser)
    throws EJBQueryParseException
  {
    // Both types are checked before either operand is visited, so a mismatch is reported with that
    // operand's text.
    if (this.left.getType() != 2)
      throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(this.left.getType())).append(" expression: '").append(this.left.getText()).append('\'').toString(), this.left.getText());

    if (this.right.getType() != 2)
      throw new EJBQueryParseException(new StringBuffer().append("Expected string expression, not a ").append(typeName(this.right.getType())).append(" expression: '").append(this.right.getText()).append('\'').toString(), this.right.getText());

    this.left.visitChildren(paramEjbQlParser);
    this.right.visitChildren(paramEjbQlParser);

    // Runs only after both operands have been visited.
    super.visitChildren(paramEjbQlParser);
  }

  public QueryNode balance(EjbQlParser paramEjbQlParser) throws EJBQueryParseException
  {
    // Children are replaced by their balanced forms before this node is balanced.
    this.left = this.left.balance(paramEjbQlParser);
    this.right = this.right.balance(paramEjbQlParser);

    return super.balance(paramEjbQlParser);
  }

  public int childCount()
  {
    return 2;
  }

  public QueryNode getChild(int paramInt)
  {
    switch (paramInt) {
    case 0:
      return this.left;
    case 1:
      return this.right;
    }
    // An index other than 0 or 1 gives null, and setChild ignores it.
    return null;
  }

  public void setChild(int paramInt, QueryNode paramQueryNode)
  {
    switch (paramInt) {
    case 0:
      this.left = paramQueryNode;
      break;
    case 1:
      this.right = paramQueryNode;
    }
  }

  public OrExpression(CharString paramCharString, QueryNode paramQueryNode1, QueryNode paramQueryNode2) {
    super(paramCharString, -1);
    this.left = paramQueryNode1;
    this.right = paramQueryNode2;
    // Both operands are marked at construction, before any visit or balance.
    JoinNode.markCorrelated(paramQueryNode1);
    JoinNode.markCorrelated(paramQueryNode2);
  }
}
