/*
 * Models a binary comparison in a parsed query, with operator codes 1 to 6 mapped both to a token
 * type and to an SQL symbol. The constructor marks both operand paths as used, and validate
 * enforces type rules before recursing into the operands. In appendTo, comparisons between two
 * object operands either become two placeholders or are delegated to a CmpField, which writes the
 * comparison itself. All other comparisons are written as left, symbol, right.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ComparisonExpression
  extends SplayNode
{
  /**
   * Code 1 to 6 in the order <, <=, =, <>, >=, >; only 3 and 4 may compare objects.
   */
  private int operator;

  public boolean matches(JoinNode a, JoinNode b)
  {
    return left .matches( a, b ) || right .matches( a, b );
  }

  public void appendTo(EjbQueryParser eqp, StringBuffer buffer, boolean parens)
    throws CompilationException
  {
    if ( parens )
      buffer.append('(');

    // both sides are object expressions (parameters or entity paths)
    if ( left.getType() == 4 && right.getType() == 4 )
    {
      if ( left .self() instanceof ParameterExpression2 &&
           right.self() instanceof ParameterExpression2 )
      {
        // Indexes are registered left then right, the same order in which the two placeholders are
        // written below.
        eqp.addOrderIndex( ( (ParameterExpression2) left  ).getParamIndex() );
        eqp.addOrderIndex( ( (ParameterExpression2) right ).getParamIndex() );

        // Only a single-column parameter can be written as one placeholder; a parameter spanning
        // several columns is rejected.
        if ( ( (ParameterExpression2) left ).getSiteResource().getColumnCount() != 1 )
        {
          throw new CompilationException("Cannot compare complex query input parameters to each other: '"+getText()+"'");
        }

        buffer.append( "? " );

        // Any code other than 3 is written as <>, since validate lets object operands through only
        // for codes 3 and 4.
        if ( operator == 3 )
          buffer.append(" = ");
        else
          buffer.append(" <> ");

        buffer.append( " ?" );
      }
      else
      {
        if ( left .self() instanceof ParameterExpression2 )
        {
          eqp.addOrderIndex( ( (ParameterExpression2) left.self()  ).getParamIndex() );
        }

        if ( right.self() instanceof ParameterExpression2 )
        {
          eqp.addOrderIndex( ( (ParameterExpression2) right.self() ).getParamIndex() );
        }

        CmpField field1 = ( (SiteOwner) left  .self() ).getSiteResource();
        CmpField field2 = ( (SiteOwner) right .self() ).getSiteResource();

        // A left field is ignored when its join context has neither a parent nor an entity.
        if ( field1 != null
             && ( ( ( (SiteOwner) left  ).getServerContext().parent == null )
                  && ( ( (SiteOwner) left  ).getServerContext().entity == null ) ) )
        {
          field1 = null;
        }

        // When the left side has no usable field, the operands are swapped so the side with a
        // field becomes left, and field2 becomes null. This rewrites the node's own left and
        // right, so any later call sees them swapped.
        if ( field1 == null )
        {
          field1 = field2;

          SplayNode temp = left;
          this.left = this.right;
          this.right = temp;

          field2 = null;
        }

        JoinNode joinExpr = ( (SiteOwner) right ).getServerContext();

        String alias1 = ( (SiteOwner) left ).getServerContext().alias;
        String alias2 = null;

        // The right field also counts only when its join context has a parent or an entity; only
        // then is its alias passed on.
        if ( field2 != null )
        {
          if ( joinExpr.parent == null && joinExpr.entity == null )
          {
            field2 = null;
          }
          else
          {
            alias2 = joinExpr.alias;
          }
        }

        field1.appendComparison( buffer,
                                 field2,
                                 true,
                                 operator == 3 ? "=" : "<>",
                                 alias1,
                                 alias2,
                                 true
        );
      }
    }
    else
    {
      // Without a boolean column type in the schema, a boolean literal is written as 1 or 0, so a
      // literal true is emitted as 1.
      if ( left.getType() == 3
           && !eqp.getDatabaseSchema().hasBooleanType()
           && left instanceof BooleanLiteral )
      {
        buffer.append( ( (BooleanLiteral) left ).getValue() ?  "1" : "0" );
      }
      else
      {
        left.appendTo( eqp, buffer, true );
      }

      buffer.append( operatorSymbol( operator  ) );

      if ( right.getType() == 3
           && !eqp.getDatabaseSchema().hasBooleanType()
           && right instanceof BooleanLiteral )
      {
        buffer.append( ( (BooleanLiteral) right ).getValue() ?  "1" : "0" );
      }
      else
      {
        right.appendTo( eqp, buffer, true );
      }
    }

    if ( parens )
      buffer.append(')');
  }

  /**
   * Maps an operator code to the token type passed to the superclass; code 3 yields 20, and any
   * code outside 1 to 6 throws InternalError.
   */
  public static int toTokenType(int oper)
  {
    switch ( oper )
    {
      case 1:
        return 23;

      case 2:
        return 24;

      case 3:
        return 20;

      case 4:
        return 25;

      case 5:
        return 22;

      case 6:
        return 21;

      default:
        throw new InternalError("Unsupported type: "+oper );
    }
  }

  public ComparisonExpression(CharString text, SplayNode left, SplayNode right, int operator)
  {
    super( text, toTokenType( operator ) );

    this.left = left;
    this.right = right;
    this.operator = operator;

    JoinNode.markPathUsed( left  );
    JoinNode.markPathUsed( right );
  }

  /**
   * Returns the SQL symbol for a code with a space on each side, e.g. code 5 gives " >= "; unknown
   * codes throw InternalError.
   */
  public static String operatorSymbol(int operator)
  {
    switch ( operator )
    {
      case 1:
        return " < ";

      case 2:
        return " <= ";

      case 3:
        return " = ";

      case 4:
        return " <> ";

      case 5:
        return " >= ";

      case 6:
        return " > ";

      default:
        throw new InternalError("Unsupported type: "+operator );
    }
  }

  public void validate(EjbQueryParser qp)
    throws EJBQueryParseException
  {
    // validate the types
    if ( operator == 3 || operator == 4 )
    {
      // If the left side is not an object, = and <> accept any operand types at this level.
      if ( left.getType() == 4 )
      {
        if ( right.getType() != 4 )
          throw new EJBQueryParseException(
                                            new StringBuffer()
                                            .append("Cannot compare an object to a ")
                                            .append( typeName( right.getType() ) )
                                            .toString(),
                                            getText()
          );

        SiteOwner lft = ( SiteOwner ) left;
        SiteOwner rt  = ( SiteOwner ) right;

        // Each side's class is its field type, or else the bean class of its join context's
        // entity.
        Class leftType = ( lft.getSiteResource() != null )
                           ? lft.getSiteResource().getFieldType()
                           : lft.getServerContext().entity.getBeanClass( true );

        Class rightType = ( rt.getSiteResource() != null )
                            ? rt.getSiteResource().getFieldType()
                            : rt.getServerContext().entity.getBeanClass( true );

        if ( !leftType.equals( rightType  ) )
        {
          // Differing classes are still allowed when both sides are fields referring to the same
          // non-null EJB home.
          if ( lft.getSiteResource() != null && rt.getSiteResource() != null &&
            lft.getSiteResource().getEjbReferenceHome() != null &&
            lft.getSiteResource().getEjbReferenceHome().equals( rt.getSiteResource().getEjbReferenceHome() ) )
          {
            ; // ok to compare these two
          }
          else
          {
            throw new EJBQueryParseException(
              new StringBuffer()
              .append("Cannot compare a ")
              .append( TypeHelper.toSourceName( leftType, 0 ) )
              .append( " to a ")
              .append( TypeHelper.toSourceName( rightType, 0 ) )
              .toString(),
              getText()
            );
          }
        }
      }
    }
    else
    {
      // Ordering comparisons need numeric types on both sides; for an object operand the message
      // also names its Java field type.
      if ( left.getType() != 1 )
      {
        String message = new StringBuffer()
          .append("Numeric type expected for arithmetic comparation, not a ")
          .append( typeName( left.getType() ) )
          .append( " expression" )
          .toString();

        if ( left.getType() == 4 )
        {
          message += new StringBuffer()
            .append(" (")
            .append( TypeHelper.toSourceName(  ( (SiteOwner) left ).getSiteResource().getFieldType(), 0  ) )
            .append(")")
            .toString();
        }

        throw new EJBQueryParseException( message, left.getText() );
      }

      if ( right.getType() != 1 )
      {
        String message = new StringBuffer()
                         .append("Numeric type expected for arithmetic comparation, not a ")
                         .append( typeName( right.getType() ) )
                         .append( " expression" )
                         .toString();

        if ( right.getType() == 4 )
        {
          message += new StringBuffer()
                     .append(" (")
                     .append( TypeHelper.toSourceName(  ( (SiteOwner) right ).getSiteResource().getFieldType(), 0  ) )
                     .append(")")
                     .toString();
        }

        throw new EJBQueryParseException( message, right.getText() );
      }
    }

    // Children are validated only after this node's own type checks pass.
    left.validate( qp );

    right.validate( qp );
  }

  public int getType()
  {
    // boolean expression
    return 3;
  }
}
