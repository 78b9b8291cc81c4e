/*
 * Wraps one inner expression in parentheses. It always writes the parentheses, whatever the parens
 * flag says, and takes its type from the inner node. rewrite and unwrap both drop the wrapper, so
 * passes that use them see the inner expression directly.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ParenExpression extends QueryNode{
  public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens)
  throws com.dorbevel.compiler.CompilationException
  {
    target.append('(');
    // The inner node is asked for no parentheses of its own, so only one pair is written.
    inner.appendTo(parser,target,false);
    target.append(')');
  }

  public int getType(){
    return inner.getType();
  }

  private QueryNode inner;

  public ParenExpression(CharString txt,QueryNode n){
    super(txt,-1);
    inner=n;
  }
  public void visitChildren(EjbQlParser parser)
  throws EJBQueryParseException
  {
    inner.visitChildren(parser);
  }

  public QueryNode balance(EjbQlParser parser)
  throws EJBQueryParseException
  {
    inner=inner.balance(parser);
    return super.balance(parser);
  }

  public QueryNode rewrite(EjbQlParser parser){
    return inner;
  }

  public int childCount(){
    return 1;
  }

  /**
   * Only index 0 exists; any other index gives null.
   */
  public QueryNode getChild(int index){
    if(index==0)return inner;
    return null;
  }

  public QueryNode unwrap(){
    return inner.unwrap();
  }

  /**
   * Replaces the inner node whatever index is passed.
   */
  public void setChild(int index,QueryNode n){
    inner=n;
  }
}
