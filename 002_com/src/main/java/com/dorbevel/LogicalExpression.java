/*
 * Combines two boolean expressions with and (operator 1) or or (operator 2). The constructor maps
 * the operator to the node code passed to SplayNode and marks both operand paths used. validate
 * checks that both operands are boolean, transform folds literal operands away, and appendTo
 * writes the SQL with parentheses where needed.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LogicalExpression extends SplayNode {
  private int operator;

  public boolean matches(JoinNode join1, JoinNode join2) {
    if (operator == 2)
      return left.matches(join1, join2) && right.matches(join1, join2);
    else
      return left.matches(join1, join2) || right.matches(join1, join2);
  }

  public void appendTo(EjbQueryParser compiler,StringBuffer buf,boolean needsParenthesis)
	throws CompilationException {
    if (needsParenthesis)
      buf.append('(');

    // Comparisons bind tighter than and/or in SQL, so only non-comparison operands are wrapped,
    // giving for example a = 1 and (b or c).
    left.appendTo(compiler, buf, !(left instanceof ComparisonExpression));

    switch (operator) {
    case 1:
      buf.append(" and ");
      break;
    case 2:
      buf.append(" or ");
      break;
    default:
      throw new InternalError("Unsupported type: " + operator);
    }
    right.appendTo(compiler, buf, !(right instanceof ComparisonExpression));
    if (needsParenthesis)
      buf.append(')');
  }

  /**
   * 1 maps to 31 and 2 maps to 32; any other operator throws. Since the constructor calls this
   * first, no node with an unknown operator is built.
   */
  public static int mapOperatorCode(int operator) {
    switch (operator) {
      case 1:
        return 31;
      case 2:
        return 32;
      default:
        throw new InternalError("Unsupported type: " + operator);
    }
  }

  public LogicalExpression(CharString text,SplayNode left,SplayNode right,int operator) {
    super(text, mapOperatorCode(operator));
    this.left = left;
    this.right = right;
    this.operator = operator;

    JoinNode.markPathUsed(left);
    JoinNode.markPathUsed(right);
  }

  public SplayNode transform(EjbQueryParser compiler) {
    super.transform(compiler);
    // A side that is a BooleanLiteral becomes a Boolean; any other side stays null and blocks
    // folding on that side.
    Boolean lBool = left instanceof BooleanLiteral ? ((BooleanLiteral)left).asBoolean() : null;
    Boolean rBool = right instanceof BooleanLiteral ? ((BooleanLiteral)right).asBoolean() : null;
    // Folding follows boolean identities. For and, a true side leaves the other side and a false
    // side gives FALSE. For or, a true side gives TRUE and a false side leaves the other side. For
    // example, x and TRUE returns x.
    if(isAnd()) {
      if(lBool != null) {
        if(lBool.booleanValue())
          return right;
        else
          return BooleanLiteral.FALSE;
      } else if(rBool != null) {
        if(rBool.booleanValue())
          return left;
        else
          return BooleanLiteral.FALSE;
      }
    } else {
      if(lBool != null) {
        if(lBool.booleanValue())
          return BooleanLiteral.TRUE;
        else
          return right;
      } else if(rBool != null) {
        if(rBool.booleanValue())
          return BooleanLiteral.TRUE;
        else
          return left;
      }
    }
    return this;
  }

  public void validate(EjbQueryParser compiler) throws EJBQueryParseException {
    // Both types are checked before either operand is validated, so a wrong left type is reported
    // ahead of any deeper error.
    if(left.getType() != 3)
      throw new EJBQueryParseException("Expected boolean expression, not a " + typeName(left.getType()) + " expression: '" + left.getText() + "'",left.getText());
    else if(right.getType() != 3)
      throw new EJBQueryParseException("Expected boolean expression, not a " + typeName(right.getType()) + " expression: '" + right.getText() + "'",right.getText());

    left.validate(compiler);
    right.validate(compiler);
  }
  
  public boolean isAnd() {
    return operator == 1;
  }

  public int getType() {
    return 3;
  }
}
