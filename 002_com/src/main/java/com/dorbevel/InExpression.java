/*
 * Models an IN test: a left operand checked against a list of operands, with a flag for NOT IN.
 * Children are numbered 0 for the left operand and 1 to n for the list, so tree walks through
 * getChild, setChild and childCount reach all of them. negate flips the flag in place, and
 * validate requires string type 2 everywhere. splay rewrites each list operand before the
 * superclass handles the rest.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

import java.util.List;

public class InExpression
  extends SplayNode
  implements Negatable
{
  private boolean negated;
  private List operands;

  /**
   * With three operands, numbers 1 to 3 map to list indexes 0 to 2, and 4 returns null.
   */
  public SplayNode getChild(int number)
  {
    if ( number == 0 )
      return left;

    if ( number < operands.size() + 1 )
      return (SplayNode) operands.get( number - 1 );

    return null;
  }

  /**
   * No range check here; a number past the list end makes List.set throw
   * IndexOutOfBoundsException.
   */
  public void setChild(int number, SplayNode node)
  {
    if ( number == 0 )
      this.left = node;
    else
      operands.set( number - 1, node );
  }

  public void appendTo(EjbQueryParser eqp, StringBuffer dest, boolean release)
    throws CompilationException
  {
    if ( release )
      dest.append('(');

    left .appendTo( eqp, dest, true );

    // A negated node renders as x not in (a, b); list items are written without their own
    // parentheses.
    if ( negated )
      dest.append(" not");

    dest.append(" in (");

    for ( int i = 0; i < operands.size(); i ++ )
    {
      if ( i > 0 )
        dest.append(", ");

      ((SplayNode)operands.get( i )).appendTo( eqp, dest, false );
    }

    dest.append( ")" );

    if ( release )
      dest.append(')');
  }


  public InExpression(CharString text, SplayNode left, List operands, boolean negated)
  {
    super( text, -1 );

    this.left = left;
    this.operands = operands;
    this.negated = negated;

    JoinNode.markPathUsed( this.left  );

    for ( int i = 0, max = operands.size(); i < max; i ++ )
    {
      JoinNode.markPathUsed(( SplayNode ) operands.get( i )  );
    }
  }

  public int childCount()
  {
    return 1 + operands.size();
  }

  public void negate()
  {
    this.negated = !this.negated;
  }

  public void validate(EjbQueryParser qp)
    throws EJBQueryParseException
  {
    // every operand must be a string expression
    if ( left.getType() != 2 )
    {
      throw new EJBQueryParseException("Expected string expression, not a "
          + typeName( left.getType() )
          + " expression: '"+left.getText()+"'",
          this.left.getText() );
    }

    left.validate( qp );

    for ( int i = 0; i < operands.size(); i ++ )
    {
      SplayNode expr = (SplayNode) operands.get( i );

      if ( expr.getType() != 2 )
      {
        throw new EJBQueryParseException( "Expected string expression, not a "+typeName( expr.getType() )+" expression: '"+expr.getText()+"'",
                                          expr.getText() );
      }

      expr.validate( qp );
    }
  }

  public SplayNode splay(EjbQueryParser qp)
    throws EJBQueryParseException
  {
    for ( int i = 0; i < operands.size(); i ++ )
    {
      SplayNode right = (SplayNode) operands.get( i );

      // Each operand is replaced by whatever its splay returns, which may be a different node.
      operands.set( i, right.splay( qp ) );
    }

    return super.splay( qp );
  }

  public int getType()
  {
    // boolean expression
    return 3;
  }
}
