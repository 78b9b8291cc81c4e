/*
 * Models a NOT over one boolean operand, stored in right, and writes it as not followed by the
 * parenthesized operand.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class NotExpression2
  extends SplayNode
{
  public void appendTo(EjbQueryParser eqp, StringBuffer dest, boolean release)
    throws CompilationException
  {
    if ( release )
      dest.append('(');

    dest.append( "not " );
    this.right.appendTo( eqp, dest, true );

    if ( release )
      dest.append(')');
  }



  public NotExpression2(CharString text, SplayNode left)
  {
    super( text, 30 );
    this.right = left;
  }

  /**
   * A negatable operand absorbs the NOT: it is flipped in place and returned to take this node's
   * place, so NOT x IN (a) becomes x NOT IN (a). Other operands keep this node.
   */
  public SplayNode transform(EjbQueryParser qp)
  {
    if ( right instanceof Negatable )
    {
      ((Negatable)right).negate();

      return right;
    }
    else
    {
      return this;
    }
  }

  public void validate(EjbQueryParser qp)
    throws EJBQueryParseException
  {
    right.validate( qp );
  }

  public int getType()
  {
    // boolean expression
    return 3;
  }
}
