/*
 * Renders and simplifies a NOT node of an EJB-QL query tree. appendTo writes "not " before the
 * operand and adds parentheses when bool is set. rewrite drops the node when its operand is
 * Negatable, negating that operand in place and returning it; otherwise the node stays in the
 * tree.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class NotExpression extends QueryNode 
{
  public void appendTo(EjbQlParser p, StringBuffer buffer, boolean bool) 
    throws CompilationException 
  {
    if(bool) 
    {
      buffer.append("(");
    }

    buffer.append("not ");
    this.right.appendTo(p, buffer, true);

    if(bool) 
    {
      buffer.append(")");
    }
  }

  public int getType() 
  { 
    return 3;
  }

  public QueryNode rewrite(EjbQlParser p) 
  {
    if (this.right instanceof Negatable) 
    {
      QueryNode node = this.right;
      ((Negatable) this.right).negate();
      
      return node;
    }
    
    return this;
  }

  public void visitChildren(EjbQlParser p) 
    throws EJBQueryParseException 
  {
    this.right.visitChildren(p);
  }

  public NotExpression(CharString token, QueryNode right) 
  {
    super(token, 30);
    this.right = right;
  }
}
