/*
 * Represents a binary logical connective whose operands must both have boolean type 3. Operator 1
 * is written as "and" and operator 2 as "or". visitChildren checks both operand types before
 * descending. rewrite folds a boolean-literal operand into either a literal or the other operand,
 * so constant branches drop out of the rendered SQL.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LogicalExpression extends QueryNode{
  public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens) throws com.dorbevel.compiler.CompilationException {
    if(parens) target.append('(');

    // A comparison operand is written without its own parentheses, and any other operand is
    // wrapped. For example: a = 1 and (b or c).
    left.appendTo(parser,target,!(left instanceof ComparisonExpression));
    switch(operator){
      case 1:
        target.append(" and ");
        break;

      case 2:
        target.append(" or ");
        break;

      default:
        throw new InternalError("Unsupported type: "+operator);
    }
    right.appendTo(parser,target,!(right instanceof ComparisonExpression));
    if(parens) target.append(')');
  }

  public int getType(){
    return 3;
  }

  /**
   * Maps operator 1 to opcode 31 and operator 2 to opcode 32. Any other code throws InternalError,
   * so construction fails for it.
   */
  public static int toOpcode(int type){
    switch(type){

      case 1:
        return 31;

      case 2:
        return 32;

      default:
        throw new InternalError("Unsupported type: "+type);
    }
  }

  private int operator;

  public LogicalExpression(CharString txt,QueryNode left,QueryNode right,int operator){
    super(txt,toOpcode(operator));
    this.left=left;
    this.right=right;
    this.operator=operator;
    JoinNode.markCorrelated(left);
    JoinNode.markCorrelated(right);
  }

  public void visitChildren(EjbQlParser parser)
  throws EJBQueryParseException
  {
    if(left.getType()!=3)
      throw new EJBQueryParseException("Expected boolean expression, not a "+typeName(left.getType())+" expression: '"+left.getText()+"'",left.getText());
    if(right.getType()!=3)
      throw new EJBQueryParseException("Expected boolean expression, not a "+typeName(right.getType())+" expression: '"+right.getText()+"'",right.getText());
    left.visitChildren(parser);
    right.visitChildren(parser);
  }

  /**
   * With operator 2, both operands must match; with any other operator, one matching operand is
   * enough.
   */
  public boolean matches(JoinNode alias1,JoinNode alias2){
    if(operator==2)
      return
      (left.matches(alias1,alias2) && right.matches(alias1,alias2));
    else
      return 		(left.matches(alias1,alias2) || right.matches(alias1,alias2));
  }

  public boolean isOr(){
    return operator==1;
  }

  /**
   * The superclass rewrite runs before the literals are read. When isOr() is true, a literal true
   * gives the other operand and a literal false gives FALSE. Otherwise a literal true gives TRUE
   * and a literal false gives the other operand. The left literal is checked first, so with both
   * sides literal only the left one decides the result.
   */
  public QueryNode rewrite(EjbQlParser parser){
    super.rewrite(parser);
    Boolean l=left instanceof BooleanLiteral?((BooleanLiteral)left).getBoxedValue():null;
    Boolean r=right instanceof BooleanLiteral?((BooleanLiteral)right).getBoxedValue():null;
    if(isOr()){
      if(l!=null) return l.booleanValue()?right:BooleanLiteral.FALSE;
      else
        if(r!=null)	return r.booleanValue()?left:BooleanLiteral.FALSE;
    }else{
      if(l!=null) return l.booleanValue()?BooleanLiteral.TRUE:right;
      else
        if(r!=null)	return r.booleanValue()?BooleanLiteral.TRUE:left;
    }
    return this;
  }
}
