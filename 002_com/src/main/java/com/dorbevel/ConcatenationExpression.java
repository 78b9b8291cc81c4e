/*
 * Models string concatenation of two operands in the query expression tree, written out as (left
 * || right). The constructor marks both operands' paths as used through JoinNode. getChild and
 * setChild expose the operands as indexes 0 and 1, so generic tree code can walk or replace them.
 * validate requires both sides to report type 2 (string) before recursing into them, and splay
 * rewrites each side before the base class runs.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ConcatenationExpression extends SplayNode {

  /**
   * Index 0 is the left operand and 1 the right; any other index returns null.
   */
  public SplayNode getChild(int i) {
    switch(i) {
      case 0: return left2;
      case 1: return right2;
    }

    return null;
  }
  
  /**
   * Indexes other than 0 and 1 are ignored without error.
   */
  public void setChild(int i, SplayNode sn) {
    switch(i) {
      case 0: left2 = sn; break;
      case 1: right2 = sn; break;
    }
  }

  public void appendTo(EjbQueryParser jsqlparser, StringBuffer stringbuffer, boolean flag)
      throws CompilationException
  {
    // The enclosing parentheses keep the concatenation grouped when it is embedded in a larger
    // expression, e.g. operands a and b become "(a || b)".
    stringbuffer.append("(");
    left2.appendTo(jsqlparser, stringbuffer, false);
    stringbuffer.append(" || ");
    right2.appendTo(jsqlparser, stringbuffer, false);
    stringbuffer.append(")");
  }

  public ConcatenationExpression(CharString charstring, SplayNode node, SplayNode node1)
  {
    super(charstring, -1);
    left2 = node;
    right2 = node1;
    JoinNode.markPathUsed(node);
    JoinNode.markPathUsed(node1);
  }

  public int childCount()
  {
    return 2;
  }

  public void validate(EjbQueryParser ejbqueryparser)
      throws EJBQueryParseException
  {
    if(left2.getType() != 2) {
      throw new EJBQueryParseException
        ("Expected string expression, not a " +
         typeName(left2.getType()) +
         " expression: '" + left2.getText() + "'",
         left2.getText());
    }
    if(right2.getType() != 2) {
      throw new EJBQueryParseException
        ("Expected string expression, not a " +
         typeName(right2.getType()) +
         " expression: '" + right2.getText() + "'",
         right2.getText());
    }

    left2.validate(ejbqueryparser);
    right2.validate(ejbqueryparser);
    super.validate(ejbqueryparser);
  }

  public SplayNode splay(EjbQueryParser ejbqueryparser)
      throws EJBQueryParseException
  {
    left2 = left2.splay(ejbqueryparser);
    right2 = right2.splay(ejbqueryparser);
    return super.splay(ejbqueryparser);
  }

  public int getType()
  {
    return 2;
  }

  private SplayNode left2;
  private SplayNode right2;
}
