/*
 * Models a two-operand arithmetic node of a parsed query and writes it out as SQL text. The
 * constructor stores both operands and an operator code. It passes the superclass one token type
 * for codes 1 and 2 and another for the rest. validate checks that both operands report numeric
 * type 1 before recursing into them. appendTo writes the left operand, the symbol and the right
 * operand, asking each child to add its own parentheses.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ArithmeticExpression2
  extends SplayNode
{
  /**
   * Operator code; appendTo handles only 1 to 5 and throws InternalError on any other value.
   */
  private int operator;

  public void appendTo(EjbQueryParser eqp, StringBuffer dest, boolean release)
    throws CompilationException
  {
    if ( release )
      dest.append('(');

    left  .appendTo( eqp, dest, true );

    switch ( operator )
    {
      case 1:
        dest.append(" + ");
        break;

      case 2:
        dest.append(" - ");
        break;

      case 3:
        dest.append(" * ");
        break;

      case 4:
        dest.append(" / ");
        break;

      case 5:
        dest.append(" * ");
        break;

      default:
        throw new InternalError("Unsupported type: "+operator );
    }

    right .appendTo( eqp, dest, true );

    if ( release )
      dest.append(')');
  }

  public ArithmeticExpression2(CharString text, SplayNode left, SplayNode right, int operator)
  {
    // additive operators (1, 2) and multiplicative operators get different token types
    super( text, ( operator == 1 || operator == 2 ) ? 10
                                                    : 11 );

    this.left = left;
    this.right = right;
    this.operator = operator;
  }

  public void validate(EjbQueryParser qp)
    throws EJBQueryParseException
  {
    if ( left.getType() != 1 )
      throw new EJBQueryParseException( "Numeric type expected for arithmetic operation", left.getText() );

    if ( right.getType() != 1 )
      throw new EJBQueryParseException( "Numeric type expected for arithmetic operation", right.getText() );

    left.validate( qp );

    right.validate( qp );
  }

  public int getType()
  {
    // numeric expression
    return 1;
  }
}
